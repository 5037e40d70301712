/*
 * Stand-in for a library bundled with the host (its process utilities): only the members the
 * plug-in and its tests call. It really runs the process.
 */
package com.atlassian.utils.process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class ExternalProcess
{
    private final List<String> command;
    private final File workingDirectory;
    private final Map<String, String> environment;
    private final StringProcessHandler handler;

    ExternalProcess(List<String> command, File workingDirectory, Map<String, String> environment, StringProcessHandler handler)
    {
        this.command = new ArrayList<String>(command);
        this.workingDirectory = workingDirectory;
        this.environment = environment;
        this.handler = handler;
    }

    /**
     * Runs the process to its end and hands its exit code and output to the handler. A process
     * that cannot be started leaves exit code -1 and the reason as its error output.
     */
    public void execute()
    {
        final ProcessBuilder builder = new ProcessBuilder(command).directory(workingDirectory);
        builder.environment().putAll(environment);
        try
        {
            final Process process = builder.start();
            final CompletableFuture<String> error = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
            try (OutputStream in = process.getOutputStream())
            {
                if (handler.getInput() != null)
                {
                    in.write(handler.getInput().getBytes(StandardCharsets.UTF_8));
                }
            }
            final String output = read(process.getInputStream());
            handler.complete(process.waitFor(), output, error.join());
        }
        catch (IOException e)
        {
            handler.complete(-1, "", e.getMessage());
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            handler.complete(-1, "", "interrupted");
        }
    }

    private static String read(InputStream stream)
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            stream.transferTo(bytes);
        }
        catch (IOException e)
        {
            // the process closed its output
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
