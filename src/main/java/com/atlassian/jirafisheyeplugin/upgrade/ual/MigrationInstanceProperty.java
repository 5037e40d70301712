package com.atlassian.jirafisheyeplugin.upgrade.ual;

import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;

/**
 * A legacy setting that the full migration copies onto the application link of each instance,
 * under the same key.
 */
public interface MigrationInstanceProperty
{
    String getKey();

    /** @return the value the instance's link gets, null if the setting is missing */
    Object getValue(FishEyeProperties properties, FishEyeInstance instance);
}
