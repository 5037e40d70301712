/*
 * Passes text through unchanged in both directions, so a null value stays null.
 */
package com.atlassian.jirafisheyeplugin.config.properties.converters;

/**
 * Stores strings as they are.
 */
public class StringIdentityConverter implements PropertyConverter<String>
{
    public String fromValue(String value)
    {
        return value;
    }

    public String toValue(String text)
    {
        return text;
    }
}
