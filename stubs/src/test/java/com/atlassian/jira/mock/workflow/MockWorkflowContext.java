/* Stand-in for the host's (Jira) test library: the context of a workflow step, with its caller. */
package com.atlassian.jira.mock.workflow;

import com.opensymphony.workflow.WorkflowContext;

public class MockWorkflowContext implements WorkflowContext
{
    private final String caller;

    public MockWorkflowContext(String caller)
    {
        this.caller = caller;
    }

    public String getCaller()
    {
        return caller;
    }

    public void setRollbackOnly()
    {
    }
}
