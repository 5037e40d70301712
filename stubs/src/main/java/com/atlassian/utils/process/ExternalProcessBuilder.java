/*
 * Stand-in for a library bundled with the host (its process utilities): only the members the
 * plug-in and its tests call.
 */
package com.atlassian.utils.process;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExternalProcessBuilder
{
    private final List<String> command = new ArrayList<String>();
    private final Map<String, String> environment = new LinkedHashMap<String, String>();
    private File workingDirectory;
    private StringProcessHandler handler = new StringProcessHandler();

    public ExternalProcessBuilder handler(StringProcessHandler handler)
    {
        this.handler = handler;
        return this;
    }

    public ExternalProcessBuilder command(List<String> command)
    {
        return command(command, null);
    }

    /** @param workingDirectory where the process runs, or null for this program's directory */
    public ExternalProcessBuilder command(List<String> command, File workingDirectory)
    {
        this.command.clear();
        this.command.addAll(command);
        this.workingDirectory = workingDirectory;
        return this;
    }

    /** @param environment variables the process gets besides this program's */
    public ExternalProcessBuilder env(Map<String, String> environment)
    {
        this.environment.putAll(environment);
        return this;
    }

    public ExternalProcess build()
    {
        return new ExternalProcess(command, workingDirectory, environment, handler);
    }
}
