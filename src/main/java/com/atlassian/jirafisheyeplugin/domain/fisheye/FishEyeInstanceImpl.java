/*
 * Holds the settings of one FishEye or Crucible server, all fixed when it is built, so
 * FishEyeInstanceBuilder makes a changed copy instead of altering one. Equality weighs every
 * field, while the hash takes only the name, URL and application id, so equal instances always
 * hash alike.
 */
package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.nio.charset.Charset;
import java.util.Objects;

import com.atlassian.applinks.api.ApplicationId;

public class FishEyeInstanceImpl implements FishEyeInstance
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

    /**
     * Stores each value as given, with no checks or defaults, so a null name, URL or charset stays
     * null.
     */
    public FishEyeInstanceImpl(String name, boolean isCru, boolean isCruStandalone, String url, String apiUrl, Charset charset,
            int socketTimeout, int connectionTimeout, ApplicationId applicationId, boolean hasBeenInitialised)
    {
        this.name = name;
        this.cru = isCru;
        this.cruStandalone = isCruStandalone;
        this.url = url;
        this.apiUrl = apiUrl;
        this.charset = charset;
        this.socketTimeout = socketTimeout;
        this.connectionTimeout = connectionTimeout;
        this.applicationId = applicationId;
        this.hasBeenInitialised = hasBeenInitialised;
    }

    public String getName()
    {
        return name;
    }

    public boolean isCru()
    {
        return cru;
    }

    public boolean isCruStandalone()
    {
        return cruStandalone;
    }

    public String getUrl()
    {
        return url;
    }

    public String getApiUrl()
    {
        return apiUrl;
    }

    public Charset getCharset()
    {
        return charset;
    }

    public int getSocketTimeout()
    {
        return socketTimeout;
    }

    public int getConnectionTimeout()
    {
        return connectionTimeout;
    }

    public ApplicationId getApplicationId()
    {
        return applicationId;
    }

    public boolean isHasBeenInitialised()
    {
        return hasBeenInitialised;
    }

    @Override
    public boolean equals(Object o)
    {
        // Also false for null and for other FishEyeInstance implementations, even with the same
        // attributes.
        if (!(o instanceof FishEyeInstanceImpl))
        {
            return false;
        }
        final FishEyeInstanceImpl other = (FishEyeInstanceImpl) o;
        // Objects.equals lets two null names, URLs, charsets or application ids match.
        return cru == other.cru && cruStandalone == other.cruStandalone && socketTimeout == other.socketTimeout
                && connectionTimeout == other.connectionTimeout && hasBeenInitialised == other.hasBeenInitialised
                && Objects.equals(name, other.name) && Objects.equals(url, other.url) && Objects.equals(apiUrl, other.apiUrl)
                && Objects.equals(charset, other.charset) && Objects.equals(applicationId, other.applicationId);
    }

    @Override
    public int hashCode()
    {
        // Two instances that differ only in flags, charset or timeouts share a hash yet stay
        // unequal.
        return Objects.hash(name, url, applicationId);
    }

    @Override
    public String toString()
    {
        // Leaves out the API URL, charset, timeouts, application id and initialised flag.
        return "FishEyeInstance[" + name + ", " + url + ", crucible=" + cru + ", standalone=" + cruStandalone + "]";
    }
}
