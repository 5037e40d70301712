/*
 * Adapts the present plug-in's settings class to the legacy interface: global calls pass the key
 * straight through, and per-instance calls first join key and id with instanceKey, e.g. NAME and 2
 * give fisheye.name.2.
 */
package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye;

import java.util.List;

import com.atlassian.jirafisheyeplugin.config.PropertySetHolder;

/**
 * The legacy settings, in the same property set as the present ones: an instance's setting is
 * kept under {@link FishEyePropertyKeys#instanceKey(String, Object)}.
 */
public class FishEyePropertiesImpl implements FishEyeProperties
{
    /**
     * Every read and write goes through this delegate, built over the same property set holder as
     * the present settings.
     */
    private final com.atlassian.jirafisheyeplugin.config.fisheye.FishEyePropertiesImpl properties;

    public FishEyePropertiesImpl(PropertySetHolder propertySetHolder)
    {
        this.properties = new com.atlassian.jirafisheyeplugin.config.fisheye.FishEyePropertiesImpl(propertySetHolder);
    }

    public String getString(String key)
    {
        return properties.getString(key);
    }

    public void setBoolean(String key, Boolean value)
    {
        properties.setBoolean(key, value);
    }

    public List<String> getCollection(String key)
    {
        return properties.getCollection(key);
    }

    public void setCollection(String key, List<String> values)
    {
        properties.setCollection(key, values);
    }

    public String getString(String key, int instanceId)
    {
        return properties.getString(FishEyePropertyKeys.instanceKey(key, instanceId));
    }

    public void setString(String key, int instanceId, String value)
    {
        properties.setString(FishEyePropertyKeys.instanceKey(key, instanceId), value);
    }

    public boolean getBoolean(String key, int instanceId)
    {
        // The primitive getter is used, so a missing setting reads as false, as the interface
        // states.
        return properties.getBooleanPrimitive(FishEyePropertyKeys.instanceKey(key, instanceId));
    }

    public void setBoolean(String key, String instanceId, Boolean value)
    {
        // The id arrives as text, but instanceKey only concatenates it, so "3" and 3 yield the
        // same key and this pairs with getBoolean(key, 3).
        properties.setBoolean(FishEyePropertyKeys.instanceKey(key, instanceId), value);
    }

    public List<String> getCollection(String key, int instanceId)
    {
        return properties.getCollection(FishEyePropertyKeys.instanceKey(key, instanceId));
    }

    public void setCollection(String key, int instanceId, List<String> values)
    {
        properties.setCollection(FishEyePropertyKeys.instanceKey(key, instanceId), values);
    }
}
