/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;

/** One entry of an issue tab panel. */
public interface IssueAction
{
    String getHtml();

    /** @return when the entry happened, for sorting the all-tab; may be null */
    Date getTimePerformed();

    boolean isDisplayActionAllTab();
}
