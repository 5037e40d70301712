/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api.event;

import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityType;

public class EntityLinkDeletedEvent extends EntityLinkEvent
{
    public EntityLinkDeletedEvent(EntityLink entityLink, String localKey, Class<? extends EntityType> localType)
    {
        super(entityLink, localKey, localType);
    }
}
