package com.atlassian.jirafisheyeplugin.perforce.listener;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventListener;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jirafisheyeplugin.perforce.PerforceManager;

/**
 * Keeps an issue's Perforce job as the issue changes: deletes it when the issue is deleted or no
 * longer requires one, and creates or updates it when the issue does. The host makes it from its
 * class while a valid Perforce configuration exists (see
 * {@link com.atlassian.jirafisheyeplugin.perforce.PerforceConfigStoreImpl}), so it looks up the
 * plug-in's manager when an event comes.
 */
public class JobUpdateListener implements IssueEventListener
{
    public void workflowEvent(IssueEvent event)
    {
        final Issue issue = event.getIssue();
        final PerforceManager perforceManager = getPerforceManager();
        if (!perforceManager.isValidConfig(issue))
        {
            return;
        }
        if (EventType.ISSUE_DELETED_ID.equals(event.getEventTypeId()))
        {
            perforceManager.deleteJob(issue);
        }
        else if (perforceManager.requiresJob(issue))
        {
            createJob(issue);
        }
        else
        {
            perforceManager.deleteJob(issue);
        }
    }

    protected void createJob(Issue issue)
    {
        getPerforceManager().createJob(issue);
    }

    protected PerforceManager getPerforceManager()
    {
        return ComponentAccessor.getOSGiComponentInstanceOfType(PerforceManager.class);
    }
}
