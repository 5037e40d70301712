/* Stand-in for the host's application-links SPI: only the members the plug-in calls. */
package com.atlassian.applinks.spi.link;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.ApplicationType;

public interface MutatingApplicationLinkService extends ApplicationLinkService
{
    /** Adds a link to the application with this id, and tells the host's listeners. */
    MutableApplicationLink addApplicationLink(ApplicationId id, ApplicationType type, ApplicationLinkDetails details);
}
