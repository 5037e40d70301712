/* Stand-in for the host's application-links SPI: only the members the plug-in calls. */
package com.atlassian.applinks.spi.manifest;

/** Thrown when a remote application gives no manifest. */
public class ManifestNotFoundException extends Exception
{
    public ManifestNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
