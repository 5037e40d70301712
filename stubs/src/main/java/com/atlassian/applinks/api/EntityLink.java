/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api;

/** A link from a local entity (a Jira project) to an entity of a linked application. */
public interface EntityLink
{
    /** @return the key of the remote entity */
    String getKey();

    EntityType getType();

    ApplicationLink getApplicationLink();
}
