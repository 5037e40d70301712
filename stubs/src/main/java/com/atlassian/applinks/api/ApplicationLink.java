/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api;

import java.net.URI;

/** A link to another application, which keeps properties for the plug-ins that use it. */
public interface ApplicationLink
{
    ApplicationId getId();

    ApplicationType getType();

    String getName();

    URI getDisplayUrl();

    URI getRpcUrl();

    Object getProperty(String key);

    /** @return the previous value */
    Object putProperty(String key, Object value);

    /** @return the removed value */
    Object removeProperty(String key);

    /** @return a factory of requests to the linked application, relative to its RPC URL */
    ApplicationLinkRequestFactory createAuthenticatedRequestFactory();
}
