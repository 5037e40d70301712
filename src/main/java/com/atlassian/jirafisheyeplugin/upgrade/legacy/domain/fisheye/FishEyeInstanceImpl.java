/*
 * Immutable holder of one legacy FishEye instance's stored connection settings and the application
 * link it maps to; each getter returns the value given to the constructor.
 */
package com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye;

import com.atlassian.applinks.api.ApplicationId;

public class FishEyeInstanceImpl implements FishEyeInstance
{
    private final int id;
    private final String name;
    private final String url;
    private final String apiUrl;
    private final String username;
    private final String password;
    private final ApplicationId applicationId;

    public FishEyeInstanceImpl(int id, String name, String url, String apiUrl, String username, String password,
            ApplicationId applicationId)
    {
        this.id = id;
        this.name = name;
        this.url = url;
        this.apiUrl = apiUrl;
        this.username = username;
        this.password = password;
        this.applicationId = applicationId;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    public String getApiUrl()
    {
        return apiUrl;
    }

    /**
     * Falls back to the display URL when no separate API URL was stored: an apiUrl of null or ""
     * yields url, so an instance set up with only a URL still has an address for calls.
     */
    public String getEffectiveApiUrl()
    {
        return apiUrl == null || apiUrl.isEmpty() ? url : apiUrl;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public ApplicationId getApplicationId()
    {
        return applicationId;
    }

    @Override
    public String toString()
    {
        return name + " (" + id + ") at " + url;
    }
}
