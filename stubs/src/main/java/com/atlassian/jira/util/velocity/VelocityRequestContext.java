/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.util.velocity;

/** What the views know of the current request. */
public interface VelocityRequestContext
{
    /** @return the host's base URL as configured, with no trailing slash added */
    String getCanonicalBaseUrl();
}
