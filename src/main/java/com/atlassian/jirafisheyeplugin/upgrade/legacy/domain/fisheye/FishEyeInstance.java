package com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye;

import com.atlassian.applinks.api.ApplicationId;

/**
 * A FishEye/Crucible server as earlier versions of the plug-in stored it, by an id of its own.
 */
public interface FishEyeInstance
{
    int getId();

    String getName();

    String getUrl();

    /** @return the URL of the API as stored, null if it is the {@link #getUrl()} */
    String getApiUrl();

    /** @return the URL of the API: {@link #getApiUrl()}, else {@link #getUrl()} */
    String getEffectiveApiUrl();

    String getUsername();

    String getPassword();

    /** @return the id of the application link it was upgraded to, null if none */
    ApplicationId getApplicationId();
}
