/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue.tabpanels;

import java.util.Date;

import com.atlassian.jira.plugin.issuetabpanel.IssueAction;

/** An issue tab entry that is only a message, shown as it is. */
public class GenericMessageAction implements IssueAction
{
    private final String message;

    public GenericMessageAction(String message)
    {
        this.message = message;
    }

    public String getHtml()
    {
        return "<div class=\"message-container\">" + message + "</div>";
    }

    public Date getTimePerformed()
    {
        return null;
    }

    public boolean isDisplayActionAllTab()
    {
        return false;
    }
}
