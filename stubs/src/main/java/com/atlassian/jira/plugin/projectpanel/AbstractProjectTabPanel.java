/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.plugin.projectpanel;

import java.util.HashMap;

import com.atlassian.jira.project.browse.BrowseContext;

/** A tab of a project's page: whether it shows, and its page. */
public abstract class AbstractProjectTabPanel
{
    protected ProjectTabPanelModuleDescriptor descriptor;

    public void init(ProjectTabPanelModuleDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    /** @return the module's "view" template */
    public String getHtml(BrowseContext context)
    {
        return descriptor.getHtml("view", new HashMap<String, Object>());
    }

    public abstract boolean showPanel(BrowseContext context);
}
