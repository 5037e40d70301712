/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.issue.Issue;

/** The issue that text is rendered for, so that relative links resolve against it. */
public class IssueRenderContext
{
    private final Issue issue;

    public IssueRenderContext(Issue issue)
    {
        this.issue = issue;
    }

    public Issue getIssue()
    {
        return issue;
    }
}
