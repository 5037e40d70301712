/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;

public interface WorkflowManager
{
    /** @return the workflow the issue follows */
    JiraWorkflow getWorkflow(Issue issue);
}
