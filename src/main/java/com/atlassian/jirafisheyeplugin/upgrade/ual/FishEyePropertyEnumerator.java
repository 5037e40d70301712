package com.atlassian.jirafisheyeplugin.upgrade.ual;

import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;

/**
 * The legacy settings that the full migration copies onto an instance's application link.
 */
public interface FishEyePropertyEnumerator
{
    Iterable<MigrationInstanceProperty> getPropertiesFor(FishEyeInstance instance);
}
