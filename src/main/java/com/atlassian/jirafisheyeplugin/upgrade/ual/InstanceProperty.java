package com.atlassian.jirafisheyeplugin.upgrade.ual;

import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyePropertyKeys;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;

/**
 * The legacy settings of an instance that its application link keeps under the same key.
 */
public enum InstanceProperty implements MigrationInstanceProperty
{
    /** Stored as {@code 1} or {@code 0}; the link keeps the name of the state. */
    CRUCIBLE_ENABLED(FishEyePropertyKeys.CRUCIBLE_ENABLED)
    {
        @Override
        public Object getValue(FishEyeProperties properties, FishEyeInstance instance)
        {
            return CrucibleEnabledPropertyFixupImpl.toState(super.getValue(properties, instance));
        }
    },
    CRUCIBLE_STANDALONE(FishEyePropertyKeys.CRUCIBLE_STANDALONE),
    CHARSET(FishEyePropertyKeys.CHARSET);

    private final String key;

    InstanceProperty(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }

    public Object getValue(FishEyeProperties properties, FishEyeInstance instance)
    {
        return properties.getString(key, instance.getId());
    }
}
