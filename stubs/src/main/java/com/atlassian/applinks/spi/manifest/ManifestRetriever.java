/* Stand-in for the host's application-links SPI: only the members the plug-in calls. */
package com.atlassian.applinks.spi.manifest;

import java.net.URI;

import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.spi.Manifest;

public interface ManifestRetriever
{
    /** Asks the application at the URL for its manifest. */
    Manifest getManifest(URI url, ApplicationType type) throws ManifestNotFoundException;
}
