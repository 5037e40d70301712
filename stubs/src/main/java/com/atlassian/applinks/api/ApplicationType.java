/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api;

/** The kind of application at the other end of a link (FishEye/Crucible, Jira, Bamboo...). */
public interface ApplicationType
{
}
