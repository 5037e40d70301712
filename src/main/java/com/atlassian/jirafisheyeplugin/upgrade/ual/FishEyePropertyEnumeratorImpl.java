package com.atlassian.jirafisheyeplugin.upgrade.ual;

import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyePropertyKeys;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;
import com.google.common.collect.Iterables;

/**
 * Every instance gets the {@link GlobalProperty global settings} and the
 * {@link FishEyePropertyKeys#INSTANCE_PROPERTIES settings of its own}.
 */
public class FishEyePropertyEnumeratorImpl implements FishEyePropertyEnumerator
{
    public Iterable<MigrationInstanceProperty> getPropertiesFor(FishEyeInstance instance)
    {
        return Iterables.concat(GlobalProperty.GLOBAL_PROPERTIES, FishEyePropertyKeys.INSTANCE_PROPERTIES);
    }
}
