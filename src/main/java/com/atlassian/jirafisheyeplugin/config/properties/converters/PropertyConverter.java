package com.atlassian.jirafisheyeplugin.config.properties.converters;

/**
 * Converts the items of a stored property to and from their text.
 *
 * @param <T> the type of the items
 */
public interface PropertyConverter<T>
{
    String fromValue(T value);

    /** @return the item, or null if the text names none (the item is then left out) */
    T toValue(String text);
}
