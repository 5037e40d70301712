/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.plugin.projectoperation;

import java.util.Map;

import com.atlassian.jira.plugin.OrderableModuleDescriptor;

/** The descriptor of a project operation module, which renders the module's views. */
public interface ProjectOperationModuleDescriptor extends OrderableModuleDescriptor
{
    /** @return the module's view resource of that name, rendered with the parameters */
    String getHtml(String resourceName, Map<String, ?> params);
}
