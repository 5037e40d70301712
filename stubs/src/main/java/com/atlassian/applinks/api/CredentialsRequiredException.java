/* Stand-in for the host's application-links API: the link needs the user's credentials first. */
package com.atlassian.applinks.api;

public class CredentialsRequiredException extends Exception
{
    public CredentialsRequiredException(String message)
    {
        super(message);
    }
}
