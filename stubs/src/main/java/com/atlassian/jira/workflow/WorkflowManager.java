/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.workflow;

import java.util.Collection;

import com.atlassian.jira.issue.Issue;
import com.opensymphony.workflow.WorkflowException;

public interface WorkflowManager
{
    /** @return the workflow the issue follows */
    JiraWorkflow getWorkflow(Issue issue);

    /** @return the active workflows */
    Collection<JiraWorkflow> getWorkflows();

    /** @return the draft of the active workflow with this name, or null if it has none */
    JiraWorkflow getDraftWorkflow(String name);

    /** Stores the changed workflow, without an entry in the audit log. */
    void saveWorkflowWithoutAudit(JiraWorkflow workflow) throws WorkflowException;
}
