/* Stand-in for the host's shared API (SAL): only the members the plug-in calls. */
package com.atlassian.sal.api;

/** The host application's own settings. */
public interface ApplicationProperties
{
    /** @return the host's base URL, without a trailing slash */
    String getBaseUrl();
}
