/* Stand-in for the host's web-resource API: only the members the plug-in calls. */
package com.atlassian.plugin.webresource;

/** Collects the CSS and scripts that the page being built needs. */
public interface WebResourceManager
{
    /** Adds the web resource module with this complete key (PLUGIN-KEY:MODULE-KEY) to the page. */
    void requireResource(String moduleCompleteKey);
}
