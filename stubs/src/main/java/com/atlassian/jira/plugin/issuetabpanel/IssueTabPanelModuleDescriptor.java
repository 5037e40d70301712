/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Map;

/** The module of an issue tab panel. */
public interface IssueTabPanelModuleDescriptor
{
    String getCompleteKey();

    String getHtml(String resourceName, Map<String, ?> params);
}
