/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira;

public class InfrastructureException extends RuntimeException
{
    public InfrastructureException(String message)
    {
        super(message);
    }

    public InfrastructureException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
