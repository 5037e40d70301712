/* Stand-in for the host's (Jira) API: the plug-in only receives it. */
package com.atlassian.jira.issue.index;

/** The host's issue index. */
public interface IssueIndexManager
{
}
