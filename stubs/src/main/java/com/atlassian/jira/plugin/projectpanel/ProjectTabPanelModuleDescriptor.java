/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.plugin.projectpanel;

import java.util.Map;

/** The module of a project tab panel. */
public interface ProjectTabPanelModuleDescriptor
{
    String getCompleteKey();

    String getHtml(String resourceName, Map<String, ?> params);
}
