/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.config.properties;

/** The host's global settings. */
public interface ApplicationProperties
{
    /** @return the setting, or null if it is not set */
    String getString(String key);
}
