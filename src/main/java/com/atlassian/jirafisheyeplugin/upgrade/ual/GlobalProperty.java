/*
 * Enum of the global timeout settings that the migration copies to each link. GLOBAL_PROPERTIES
 * holds every constant, and each constant reads its value from the global store without using the
 * instance.
 */
package com.atlassian.jirafisheyeplugin.upgrade.ual;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyePropertyKeys;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;

/**
 * The legacy global settings that each instance's application link now keeps for itself.
 */
public enum GlobalProperty implements MigrationInstanceProperty
{
    API_SOCKET_TIMEOUT(FishEyePropertyKeys.API_SOCKET_TIMEOUT),
    API_CONNECTION_TIMEOUT(FishEyePropertyKeys.API_CONNECTION_TIMEOUT);

    public static final Set<GlobalProperty> GLOBAL_PROPERTIES = Collections.unmodifiableSet(EnumSet.allOf(GlobalProperty.class));

    private final String key;

    GlobalProperty(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }

    public Object getValue(FishEyeProperties properties, FishEyeInstance instance)
    {
        // The instance is not used, so every link gets the same value for a given key.
        return properties.getString(key);
    }
}
