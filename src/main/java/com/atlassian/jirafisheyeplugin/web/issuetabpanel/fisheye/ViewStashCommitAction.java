/*
 * Renders one Stash commit through the "viewstashcommit" template. It passes the commit, its
 * message shortened by Commit.trimCommitMessage, and escape tools, and reports the commit's own
 * date as the entry's time.
 */
package com.atlassian.jirafisheyeplugin.web.issuetabpanel.fisheye;

import java.util.Date;
import java.util.Map;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jirafisheyeplugin.stash.Commit;
import com.atlassian.jirafisheyeplugin.util.JiraFisheyeEscapeTools;

/**
 * One Stash commit on an issue's Source tab: its author, id, repository, shortened message and
 * files.
 */
public class ViewStashCommitAction extends AbstractIssueAction
{
    private final Commit commit;

    public ViewStashCommitAction(IssueTabPanelModuleDescriptor descriptor, Commit commit)
    {
        super(descriptor);
        this.commit = commit;
    }

    @Override
    public String getHtml()
    {
        // Map.of rejects null values, so the commit and its trimmed message must both be non-null
        // here.
        return descriptor.getHtml("viewstashcommit", Map.of("commit", commit, "message", Commit.trimCommitMessage(commit.getMessage()),
                "jfpTextutils", new JiraFisheyeEscapeTools()));
    }

    @Override
    protected void populateVelocityParams(Map params)
    {
    }

    @Override
    public Date getTimePerformed()
    {
        return commit.getDate();
    }
}
