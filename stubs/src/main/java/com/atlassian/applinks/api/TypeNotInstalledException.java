/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api;

/** Thrown when a link's application type is not installed in the host. */
public class TypeNotInstalledException extends Exception
{
    public TypeNotInstalledException(String message)
    {
        super(message);
    }
}
