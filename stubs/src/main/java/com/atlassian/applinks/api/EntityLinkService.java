/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api;

public interface EntityLinkService
{
    /** @return the links of the local entity (a Jira project) to remote entities of this type */
    Iterable<EntityLink> getEntityLinks(Object entity, Class<? extends EntityType> type);
}
