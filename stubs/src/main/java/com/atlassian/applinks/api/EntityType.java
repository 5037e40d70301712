/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api;

/** The kind of entity an entity link joins (a Jira project, a FishEye repository...). */
public interface EntityType
{
}
