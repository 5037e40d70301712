/*
 * Stand-in for a library bundled with the host (its process utilities): only the members the
 * plug-in and its tests call. Holds what a process is given on its input and what it wrote.
 */
package com.atlassian.utils.process;

public class StringProcessHandler
{
    private final String input;
    private String output = "";
    private String error = "";
    private int exitCode = -1;

    public StringProcessHandler()
    {
        this(null);
    }

    /** @param input the text written to the process's standard input, or null for none */
    public StringProcessHandler(String input)
    {
        this.input = input;
    }

    String getInput()
    {
        return input;
    }

    void complete(int exitCode, String output, String error)
    {
        this.exitCode = exitCode;
        this.output = output;
        this.error = error;
    }

    public String getOutput()
    {
        return output;
    }

    public String getError()
    {
        return error;
    }

    /** @return the process's exit code, or -1 if it did not run */
    public int getExitCode()
    {
        return exitCode;
    }
}
