/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/** Asks an issue tab panel for its entries on an issue for a user. */
public class GetActionsRequest
{
    private final Issue issue;
    private final ApplicationUser remoteUser;
    private final boolean asynchronous;

    /**
     * @param remoteUser null for an anonymous user
     * @param asynchronous whether the tab is loaded on its own, after the issue's page
     */
    public GetActionsRequest(Issue issue, ApplicationUser remoteUser, boolean asynchronous)
    {
        this.issue = issue;
        this.remoteUser = remoteUser;
        this.asynchronous = asynchronous;
    }

    public Issue issue()
    {
        return issue;
    }

    public ApplicationUser remoteUser()
    {
        return remoteUser;
    }

    public boolean isAsynchronous()
    {
        return asynchronous;
    }
}
