/* Stand-in for the host's application-links SPI: only the members the plug-in calls. */
package com.atlassian.applinks.spi.auth;

import java.util.Map;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.auth.AuthenticationProvider;

public interface AuthenticationConfigurationManager
{
    /** Authenticates the link's requests with the provider, configured with these settings. */
    void registerProvider(ApplicationId id, Class<? extends AuthenticationProvider> provider, Map<String, String> config);
}
