/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.worklog.Worklog;

public interface WorklogService
{
    /** @return the work log to store; its errors are put in the context's error collection */
    WorklogResult validateCreate(JiraServiceContext jiraServiceContext, WorklogInputParameters params);

    /** Stores the work log and lowers the issue's remaining estimate by its time. */
    Worklog createAndAutoAdjustRemainingEstimate(JiraServiceContext jiraServiceContext, WorklogResult worklogResult, boolean dispatchEvent);
}
