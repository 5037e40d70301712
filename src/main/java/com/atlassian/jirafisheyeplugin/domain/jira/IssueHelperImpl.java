/*
 * Answers the old-keys question by passing the issue id straight to Jira's IssueManager and
 * returning its getAllIssueKeys result unchanged.
 */
package com.atlassian.jirafisheyeplugin.domain.jira;

import java.util.Collection;

import com.atlassian.jira.issue.IssueManager;

public class IssueHelperImpl implements IssueHelper
{
    private final IssueManager issueManager;

    public IssueHelperImpl(IssueManager issueManager)
    {
        this.issueManager = issueManager;
    }

    public Collection<String> getOldIssueKeys(Long issueId)
    {
        return issueManager.getAllIssueKeys(issueId);
    }
}
