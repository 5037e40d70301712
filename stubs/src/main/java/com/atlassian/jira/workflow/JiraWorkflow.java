/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.workflow;

import java.util.Collection;

import com.opensymphony.workflow.loader.ActionDescriptor;

/** A workflow: the actions (transitions) its issues may take. */
public interface JiraWorkflow
{
    Collection<ActionDescriptor> getAllActions();

    String getName();

    /** @return whether the workflow is configured in files, so that it cannot be changed and saved */
    boolean isSystemWorkflow();
}
