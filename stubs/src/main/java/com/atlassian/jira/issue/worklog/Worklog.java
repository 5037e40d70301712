/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue.worklog;

import java.util.Date;

import com.atlassian.jira.issue.Issue;

/** Time that a user logged on an issue. */
public interface Worklog
{
    Issue getIssue();

    String getAuthorKey();

    /** @return the time spent, in seconds */
    Long getTimeSpent();

    String getComment();

    Date getStartDate();
}
