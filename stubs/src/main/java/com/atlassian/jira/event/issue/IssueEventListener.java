/* Stand-in for the host's (Jira) API: a listener the host makes by its class and tells of issue events. */
package com.atlassian.jira.event.issue;

public interface IssueEventListener
{
    void workflowEvent(IssueEvent event);
}
