/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/** Asks an issue tab panel whether it shows on an issue for a user. */
public class ShowPanelRequest
{
    private final Issue issue;
    private final ApplicationUser remoteUser;

    /** @param remoteUser null for an anonymous user */
    public ShowPanelRequest(Issue issue, ApplicationUser remoteUser)
    {
        this.issue = issue;
        this.remoteUser = remoteUser;
    }

    public Issue issue()
    {
        return issue;
    }

    public ApplicationUser remoteUser()
    {
        return remoteUser;
    }
}
