/* Stand-in for the host's application-links SPI: only the members the plug-in calls. */
package com.atlassian.applinks.spi;

import com.atlassian.applinks.api.ApplicationId;

/** What a remote application says about itself. */
public interface Manifest
{
    ApplicationId getId();
}
