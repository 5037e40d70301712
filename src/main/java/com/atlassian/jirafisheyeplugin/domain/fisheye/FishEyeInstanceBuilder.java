package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.nio.charset.Charset;

import com.atlassian.applinks.api.ApplicationId;

/**
 * Builds a FishEye instance from the attributes of another.
 */
public class FishEyeInstanceBuilder
{
    private final String name;
    private final boolean cru;
    private final boolean cruStandalone;
    private final String url;
    private final String apiUrl;
    private final Charset charset;
    private final int socketTimeout;
    private final int connectionTimeout;
    private final ApplicationId applicationId;
    private final boolean hasBeenInitialised;

    private FishEyeInstanceBuilder(FishEyeInstance instance)
    {
        name = instance.getName();
        cru = instance.isCru();
        cruStandalone = instance.isCruStandalone();
        url = instance.getUrl();
        apiUrl = instance.getApiUrl();
        charset = instance.getCharset();
        socketTimeout = instance.getSocketTimeout();
        connectionTimeout = instance.getConnectionTimeout();
        applicationId = instance.getApplicationId();
        hasBeenInitialised = instance.isHasBeenInitialised();
    }

    /**
     * @return a builder holding every attribute of the instance as it is now
     */
    public static FishEyeInstanceBuilder copyOf(FishEyeInstance instance)
    {
        return new FishEyeInstanceBuilder(instance);
    }

    public FishEyeInstance build()
    {
        return new FishEyeInstanceImpl(name, cru, cruStandalone, url, apiUrl, charset, socketTimeout, connectionTimeout, applicationId,
                hasBeenInitialised);
    }
}
