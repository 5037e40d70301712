package com.atlassian.jirafisheyeplugin.config.fisheye;

import java.util.List;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;

/**
 * The FishEye/Crucible instances: one for each FishEye/Crucible application link, with its
 * settings kept as properties of the link.
 */
public interface FishEyeInstanceStore
{
    /** @return the instance of the link with this id, or null if there is no such link */
    FishEyeInstance getFishEyeInstance(ApplicationId applicationId);

    /** @return the instance of the primary FishEye/Crucible link, or null if there are none */
    FishEyeInstance getDefaultFishEyeInstance();

    /** @return the instance whose URL (display or API) is this one, trailing slash aside; or null */
    FishEyeInstance getFishEyeInstanceByUrl(String url);

    List<FishEyeInstance> getAllFishEyeInstances();

    /** Writes the instance's settings to its application link. Name and URLs belong to the link. */
    void storeFishEyeInstance(FishEyeInstance instance);
}
