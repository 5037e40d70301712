/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.config;

public interface FeatureManager
{
    boolean isEnabled(String featureKey);
}
