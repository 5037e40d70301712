/*
 * Keeps FishEye properties in a HashMap, overriding the string getter, setter and remover of
 * FishEyePropertiesImpl. The long and boolean helpers here all route through getString and
 * setString, so every value is stored as text in the map.
 */
package com.atlassian.jirafisheyeplugin.config.fisheye;

import java.util.HashMap;
import java.util.Map;

public class MockFishEyeProperties extends FishEyePropertiesImpl {
    public void clear() {
        properties.clear();
    }
    
    /**
     * This initializer runs only after super(null) returns. Any override reached from the
     * superclass constructor would therefore see a null map.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();

    public MockFishEyeProperties() {
        super(null);
    }

    public void setText(String key, String value) {
        setString(key, value);
    };

    public String getText(String key) {
        return getString(key);
    };


    @Override
    public void setString(String key, String value) {
        properties.put(key, value);
    };

    @Override
    public String getString(String key) {
        return (String) properties.get(key);
    };


    @Override
    public void setLong(String key, Long value) {
        // A null value removes the key instead of storing text, so a later getLong returns null.
        if (value != null) {
            setString(key, value.toString());
        } else {
            removeProperty(key);
        }
    };

    public Long getLong(String key) {
        String s = getString(key);
        if (s != null) {
            // new Long throws NumberFormatException for text that is not a decimal long.
            return new Long(s);
        } else {
            return null;
        }
    };

    @Override
    public void removeProperty(String key) {
        properties.remove(key);
    };

    public Boolean getBoolean(String key) {
        // Boolean.valueOf is true only for "true", ignoring case. A missing key gives false, not
        // null.
        return Boolean.valueOf(this.getString(key));
    }

    public void setBoolean(String key, Boolean value) {
        // Calling toString on a null Boolean throws NullPointerException.
        setString(key, value.toString());
    }

    public boolean getBooleanPrimitive(String key) {
        return getBoolean(key);
    }
}
