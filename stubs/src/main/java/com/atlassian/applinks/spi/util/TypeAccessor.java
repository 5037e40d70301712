/* Stand-in for the host's application-links SPI: only the members the plug-in calls. */
package com.atlassian.applinks.spi.util;

import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.EntityType;

/** Hands out the host's one instance of each application and entity type. */
public interface TypeAccessor
{
    <T extends ApplicationType> T getApplicationType(Class<T> type);

    <T extends EntityType> T getEntityType(Class<T> type);
}
