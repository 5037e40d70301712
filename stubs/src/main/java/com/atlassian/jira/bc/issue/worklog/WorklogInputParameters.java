/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.bc.issue.worklog;

import java.util.Date;

import com.atlassian.jira.issue.Issue;

/** What a user gives to log work: the issue, the time spent as text (e.g. "1h 30m"), a comment. */
public interface WorklogInputParameters
{
    Issue getIssue();

    String getTimeSpent();

    String getComment();

    Date getStartDate();
}
