package com.atlassian.jirafisheyeplugin.config.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.jirafisheyeplugin.config.properties.converters.PropertyConverter;

/**
 * Turns collections and maps into the text that properties store, and back.
 * <ul>
 * <li>A collection is written as its items joined by {@code ", "}; it is read back split on
 * commas and runs of white space, without empty items.</li>
 * <li>A map is written as {@code key,value,key,value} with bare commas, in the map's order; it is
 * read back split on commas only, so keys and values may hold spaces but no commas.</li>
 * </ul>
 */
public final class CollectionPropertyHelper
{
    private static final String ITEM_SEPARATORS = "[,\\s]+";

    private CollectionPropertyHelper()
    {
    }

    public static <T> String fromCollection(Iterable<? extends T> values, PropertyConverter<T> converter)
    {
        final StringBuilder text = new StringBuilder();
        for (T value : values)
        {
            final String item = converter.fromValue(value);
            if (item != null && !item.isEmpty())
            {
                if (text.length() > 0)
                {
                    text.append(", ");
                }
                text.append(item);
            }
        }
        return text.toString();
    }

    /**
     * @param property a stored value: text, or null for none
     * @return the items, without those the converter gives null for
     */
    public static <T> List<T> toCollection(Object property, PropertyConverter<T> converter)
    {
        final List<T> values = new ArrayList<T>();
        for (String item : split(property))
        {
            final T value = converter.toValue(item);
            if (value != null)
            {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Adds the value to, or removes it from, the collection that the link's property stores.
     *
     * @param link the application link, or null for none: then nothing changes
     */
    public static <T> void addOrRemove(ApplicationLink link, String key, T value, boolean add, PropertyConverter<T> converter)
    {
        if (link != null)
        {
            final Set<T> values = new LinkedHashSet<T>(toCollection(link.getProperty(key), converter));
            if (add)
            {
                values.add(value);
            }
            else
            {
                values.remove(value);
            }
            link.putProperty(key, fromCollection(values, converter));
        }
    }

    /** @return the items of a stored collection, as text */
    public static List<String> split(Object property)
    {
        final List<String> items = new ArrayList<String>();
        if (property != null)
        {
            for (String item : property.toString().split(ITEM_SEPARATORS))
            {
                if (!item.isEmpty())
                {
                    items.add(item);
                }
            }
        }
        return items;
    }

    public static String fromMap(Map<?, ?> map)
    {
        final StringBuilder text = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet())
        {
            if (text.length() > 0)
            {
                text.append(',');
            }
            text.append(entry.getKey()).append(',').append(entry.getValue());
        }
        return text.toString();
    }

    /** @return the pairs of a stored map, in stored order; an odd last item is left out */
    public static Map<String, String> toMap(Object property)
    {
        final Map<String, String> map = new LinkedHashMap<String, String>();
        if (property != null && !property.toString().isEmpty())
        {
            final Iterator<String> items = Arrays.asList(property.toString().split(",", -1)).iterator();
            while (items.hasNext())
            {
                final String key = items.next();
                if (items.hasNext())
                {
                    map.put(key, items.next());
                }
            }
        }
        return map;
    }
}
