/* Stand-in for the host's application-links SPI: only the members the plug-in calls. */
package com.atlassian.applinks.spi.link;

import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.EntityType;

public interface MutatingEntityLinkService extends EntityLinkService
{
    /**
     * Links the local entity (of this key and type, e.g. a Jira project) to a remote entity, and
     * tells the host's listeners.
     */
    EntityLink addEntityLink(String localKey, Class<? extends EntityType> localType, EntityLink entityLink);
}
