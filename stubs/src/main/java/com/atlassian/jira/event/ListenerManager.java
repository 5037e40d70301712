/* Stand-in for the host's (Jira) API: the plug-in only receives it. */
package com.atlassian.jira.event;

/** The host's registry of issue-event listeners. */
public interface ListenerManager
{
}
