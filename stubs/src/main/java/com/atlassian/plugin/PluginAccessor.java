/* Stand-in for the host's plug-in framework API: only the members the plug-in calls. */
package com.atlassian.plugin;

/** The host's view of its loaded plug-ins. */
public interface PluginAccessor
{
}
