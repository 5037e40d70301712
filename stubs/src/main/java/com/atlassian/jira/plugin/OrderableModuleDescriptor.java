/* Stand-in for the host's (Jira) API: a plug-in module that the host shows in an order. No member is called. */
package com.atlassian.jira.plugin;

public interface OrderableModuleDescriptor
{
}
