/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api.auth.types;

import com.atlassian.applinks.api.auth.AuthenticationProvider;

/** HTTP Basic authentication with a user name and password. */
public interface BasicAuthenticationProvider extends AuthenticationProvider
{
}
