/* Stand-in for the host's (Jira) API: the plug-in only receives it. */
package com.atlassian.jira.util.johnson;

/** Gives the host's list of events that stop it from serving pages. */
public interface JohnsonProvider
{
}
