/* Stand-in for the host's plug-in framework API: only the members the plug-in calls. */
package com.atlassian.plugin;

/** A loaded plug-in. */
public interface Plugin
{
    String getKey();
}
