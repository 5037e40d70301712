/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;

public interface Issue
{
    Long getId();

    String getKey();

    String getSummary();

    Project getProjectObject();

    /** @return null when the issue has no description */
    String getDescription();

    IssueType getIssueTypeObject();

    Priority getPriorityObject();
}
