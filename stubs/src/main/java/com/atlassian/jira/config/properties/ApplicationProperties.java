/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.config.properties;

/** The host's settings, by key (e.g. jira.baseurl). */
public interface ApplicationProperties
{
    String getString(String key);
}
