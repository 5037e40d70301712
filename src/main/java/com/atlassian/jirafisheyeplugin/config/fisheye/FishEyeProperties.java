package com.atlassian.jirafisheyeplugin.config.fisheye;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The plug-in's global settings. A missing setting reads as null (false for
 * {@link #getBooleanPrimitive(String)}); setting null removes it.
 */
public interface FishEyeProperties
{
    String getString(String key);

    void setString(String key, String value);

    /** Like {@link #getString(String)}, for values that may be long. */
    String getText(String key);

    void setText(String key, String value);

    Long getLong(String key);

    void setLong(String key, Long value);

    Boolean getBoolean(String key);

    void setBoolean(String key, Boolean value);

    boolean getBooleanPrimitive(String key);

    /** @return the stored items, empty if there are none */
    List<String> getCollection(String key);

    void setCollection(String key, Collection<String> values);

    /** @return the stored pairs in stored order, empty if there are none */
    Map<String, String> getMap(String key);

    void setMap(String key, Map<String, String> map);

    void removeProperty(String key);
}
