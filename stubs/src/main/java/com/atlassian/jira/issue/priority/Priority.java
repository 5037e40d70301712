/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue.priority;

public interface Priority
{
    String getName();
}
