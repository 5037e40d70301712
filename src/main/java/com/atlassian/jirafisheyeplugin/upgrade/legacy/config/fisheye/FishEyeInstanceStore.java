package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye;

import java.util.List;

import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;

/**
 * The FishEye instances that earlier versions of the plug-in stored in its settings.
 */
public interface FishEyeInstanceStore
{
    /** @return the instance, or null if there is none with this id */
    FishEyeInstance getFishEyeInstance(int id);

    List<FishEyeInstance> getAllFishEyeInstances();

    /** Stores the instance's details under its id. */
    void storeFishEyeInstance(FishEyeInstance instance);

    /** Records that the instance has been upgraded to an application link. */
    void markInstanceUpgraded(FishEyeInstance instance);

    void deleteFishEyeInstance(FishEyeInstance instance);
}
