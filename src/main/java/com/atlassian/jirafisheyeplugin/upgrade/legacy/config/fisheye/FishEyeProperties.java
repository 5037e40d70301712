package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye;

import java.util.List;

/**
 * The settings as earlier versions of the plug-in stored them, all in its property set: global
 * ones by key, and those of a FishEye instance by key and the instance's id (see
 * {@link FishEyePropertyKeys#instanceKey(String, Object)}). A missing setting reads as null (false
 * for a boolean); setting null removes it.
 */
public interface FishEyeProperties
{
    String getString(String key);

    void setBoolean(String key, Boolean value);

    /** @return the items stored, empty if there are none */
    List<String> getCollection(String key);

    void setCollection(String key, List<String> values);

    String getString(String key, int instanceId);

    void setString(String key, int instanceId, String value);

    boolean getBoolean(String key, int instanceId);

    /** @param instanceId the instance's id, as text */
    void setBoolean(String key, String instanceId, Boolean value);

    /** @return the items stored for the instance, empty if there are none */
    List<String> getCollection(String key, int instanceId);

    void setCollection(String key, int instanceId, List<String> values);
}
