/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api.auth;

/** A way of authenticating the requests sent through an application link. */
public interface AuthenticationProvider
{
}
