/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.List;

/** A tab of an issue's page: whether it shows, and its entries. */
public abstract class AbstractIssueTabPanel3
{
    protected IssueTabPanelModuleDescriptor descriptor;

    public void init(IssueTabPanelModuleDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    public abstract boolean showPanel(ShowPanelRequest request);

    public abstract List<IssueAction> getActions(GetActionsRequest request);
}
