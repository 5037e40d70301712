/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue;

public interface MutableIssue extends Issue
{
}
