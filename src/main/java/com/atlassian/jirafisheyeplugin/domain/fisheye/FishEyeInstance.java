package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.nio.charset.Charset;

import com.atlassian.applinks.api.ApplicationId;

/**
 * A FishEye or Crucible server, as its application link and the plug-in's settings for it say.
 */
public interface FishEyeInstance
{
    String getName();

    /** @return whether the server runs Crucible */
    boolean isCru();

    /** @return whether the server runs Crucible without FishEye */
    boolean isCruStandalone();

    /** @return the URL that users browse */
    String getUrl();

    /** @return the URL that the plug-in calls */
    String getApiUrl();

    Charset getCharset();

    int getSocketTimeout();

    int getConnectionTimeout();

    ApplicationId getApplicationId();

    /** @return whether the server's details have been read from it once */
    boolean isHasBeenInitialised();
}
