/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api.event;

import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityType;

/** An event about the link of a local entity (localKey, of localType) to a remote entity. */
public abstract class EntityLinkEvent
{
    private final EntityLink entityLink;
    private final String localKey;
    private final Class<? extends EntityType> localType;

    protected EntityLinkEvent(EntityLink entityLink, String localKey, Class<? extends EntityType> localType)
    {
        this.entityLink = entityLink;
        this.localKey = localKey;
        this.localType = localType;
    }

    public EntityLink getEntityLink()
    {
        return entityLink;
    }

    public String getLocalKey()
    {
        return localKey;
    }

    public Class<? extends EntityType> getLocalType()
    {
        return localType;
    }
}
