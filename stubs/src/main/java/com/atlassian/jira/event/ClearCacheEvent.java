/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.event;

/** Published when an administrator asks Jira to drop its caches. */
public class ClearCacheEvent
{
}
