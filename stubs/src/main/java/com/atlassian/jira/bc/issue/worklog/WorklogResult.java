/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.issue.worklog.Worklog;

/** A validated work log, ready to be stored. */
public interface WorklogResult
{
    Worklog getWorklog();
}
