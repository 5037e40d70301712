/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue;

/** The field values given with an issue's change. */
public interface IssueInputParameters
{
}
