/* Stand-in for the host's application-links SPI: only the members the plug-in calls. */
package com.atlassian.applinks.spi.link;

import com.atlassian.applinks.api.ApplicationLink;

/** An application link as the host's link service hands it to those that change links. */
public interface MutableApplicationLink extends ApplicationLink
{
}
