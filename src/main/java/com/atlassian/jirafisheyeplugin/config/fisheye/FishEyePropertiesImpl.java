/*
 * Stores the plug-in's global settings in the property set that PropertySetHolder provides.
 * Getters accept a value stored under another type: getString turns any type into text, and
 * getLong and getBoolean parse text when the stored type differs. Each setter removes a value
 * stored under a different type before writing, and a null value removes the key. Collection and
 * map values are written as text through setText and read back with getText.
 */
package com.atlassian.jirafisheyeplugin.config.fisheye;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.atlassian.jirafisheyeplugin.config.PropertySetHolder;
import com.atlassian.jirafisheyeplugin.config.properties.CollectionPropertyHelper;
import com.opensymphony.module.propertyset.PropertySet;

/**
 * The plug-in's global settings, kept in its Jira property set. Collections and maps are stored
 * as text (see {@link CollectionPropertyHelper}) through {@link #getText(String)} and
 * {@link #setText(String, String)}.
 */
public class FishEyePropertiesImpl implements FishEyeProperties
{
    private final PropertySetHolder propertySetHolder;

    public FishEyePropertiesImpl(PropertySetHolder propertySetHolder)
    {
        this.propertySetHolder = propertySetHolder;
    }

    /**
     * Each operation asks the holder for the set again; no method keeps it between calls.
     */
    protected PropertySet getPropertySet()
    {
        return propertySetHolder.get();
    }

    /** @return the value as text, whichever type it is stored as */
    public String getString(String key)
    {
        final PropertySet propertySet = getPropertySet();
        // Checking exists first makes a missing key give null, whatever the property set would
        // return for it.
        if (!propertySet.exists(key))
        {
            return null;
        }
        // STRING and TEXT values are read directly. Any other type goes through getAsActualType
        // and toString, so a stored long 42 reads as "42".
        switch (propertySet.getType(key))
        {
            case PropertySet.STRING:
                return propertySet.getString(key);
            case PropertySet.TEXT:
                return propertySet.getText(key);
            default:
                final Object value = propertySet.getAsActualType(key);
                return value == null ? null : value.toString();
        }
    }

    public void setString(String key, String value)
    {
        if (value == null)
        {
            removeProperty(key);
            return;
        }
        // For example, if the key holds a LONG 5, setting "5" removes the LONG entry and then
        // writes a STRING entry.
        final PropertySet propertySet = removeIfOtherType(key, PropertySet.STRING);
        propertySet.setString(key, value);
    }

    public String getText(String key)
    {
        // Delegates to getString, so a value written with setString is also found here.
        return getString(key);
    }

    public void setText(String key, String value)
    {
        if (value == null)
        {
            removeProperty(key);
            return;
        }
        final PropertySet propertySet = removeIfOtherType(key, PropertySet.TEXT);
        propertySet.setText(key, value);
    }

    /** @return the number, or null if there is none or the stored text is no number */
    public Long getLong(String key)
    {
        final PropertySet propertySet = getPropertySet();
        if (!propertySet.exists(key))
        {
            return null;
        }
        // Only a native LONG is read directly. Text such as " 12 " is trimmed and parsed to 12,
        // while "12.5" or "abc" give null.
        if (propertySet.getType(key) == PropertySet.LONG)
        {
            return propertySet.getLong(key);
        }
        try
        {
            final String text = getString(key);
            return text == null ? null : Long.valueOf(text.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    public void setLong(String key, Long value)
    {
        if (value == null)
        {
            removeProperty(key);
            return;
        }
        final PropertySet propertySet = removeIfOtherType(key, PropertySet.LONG);
        propertySet.setLong(key, value);
    }

    public Boolean getBoolean(String key)
    {
        final PropertySet propertySet = getPropertySet();
        if (!propertySet.exists(key))
        {
            return null;
        }
        if (propertySet.getType(key) == PropertySet.BOOLEAN)
        {
            return propertySet.getBoolean(key);
        }
        final String text = getString(key);
        // Only "true" in any case, or "1", count as true. Any other existing text, such as "yes",
        // gives FALSE rather than null.
        return text == null ? null : Boolean.valueOf("true".equalsIgnoreCase(text.trim()) || "1".equals(text.trim()));
    }

    public void setBoolean(String key, Boolean value)
    {
        if (value == null)
        {
            removeProperty(key);
            return;
        }
        final PropertySet propertySet = removeIfOtherType(key, PropertySet.BOOLEAN);
        propertySet.setBoolean(key, value);
    }

    public boolean getBooleanPrimitive(String key)
    {
        // A missing key and a FALSE value both give false.
        return Boolean.TRUE.equals(getBoolean(key));
    }

    public List<String> getCollection(String key)
    {
        // Reads through getText, so a value written by setString or setText is found either way.
        return parseCollection(getText(key));
    }

    public void setCollection(String key, Collection<String> values)
    {
        // A null collection removes the key rather than storing an empty value.
        setText(key, values == null ? null : serialiseCollection(values));
    }

    public Map<String, String> getMap(String key)
    {
        return parseMap(getText(key));
    }

    public void setMap(String key, Map<String, String> map)
    {
        setText(key, map == null ? null : serialiseMap(map));
    }

    public void removeProperty(String key)
    {
        final PropertySet propertySet = getPropertySet();
        // Removing a key that does not exist does nothing.
        if (propertySet.exists(key))
        {
            propertySet.remove(key);
        }
    }

    /** @return the items of the text, split on commas and runs of white space */
    public List<String> parseCollection(String text)
    {
        return CollectionPropertyHelper.split(text);
    }

    /** @return the items joined by {@code ", "} */
    public String serialiseCollection(Collection<?> values)
    {
        final List<String> items = new ArrayList<String>();
        for (Object value : values)
        {
            // String.valueOf stores a null item as the text "null". Because parseCollection splits
            // on commas and white space, only items with neither come back unchanged.
            items.add(String.valueOf(value));
        }
        return String.join(", ", items);
    }

    /** @return the pairs of {@code key,value,key,value} text, in order */
    public Map<String, String> parseMap(String text)
    {
        return CollectionPropertyHelper.toMap(text);
    }

    /** @return the pairs as {@code key,value,key,value}, in the map's order */
    public String serialiseMap(Map<?, ?> map)
    {
        return CollectionPropertyHelper.fromMap(map);
    }

    /** A property set keeps one type per key: a value of another type is removed first. */
    private PropertySet removeIfOtherType(String key, int type)
    {
        final PropertySet propertySet = getPropertySet();
        // exists is checked before getType, so a missing key is never asked for its type.
        if (propertySet.exists(key) && propertySet.getType(key) != type)
        {
            propertySet.remove(key);
        }
        return propertySet;
    }
}
