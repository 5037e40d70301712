/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.security;

/** The user of the current request. */
public interface JiraAuthenticationContext
{
}
