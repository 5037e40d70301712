/* Stand-in for the host's application-links SPI: only the members the plug-in calls. */
package com.atlassian.applinks.spi.link;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityType;

public interface EntityLinkBuilderFactory
{
    EntityLinkBuilder builder();

    /** Builds a link to a remote entity of an application link. */
    interface EntityLinkBuilder
    {
        EntityLinkBuilder applicationLink(ApplicationLink applicationLink);

        EntityLinkBuilder type(EntityType type);

        EntityLinkBuilder key(String key);

        EntityLinkBuilder name(String name);

        EntityLinkBuilder primary(boolean primary);

        EntityLink build();
    }
}
