/* Stand-in for a library bundled with the host (atlassian-core): only the members the plug-in calls. */
package com.atlassian.core.util.map;

import java.util.HashMap;
import java.util.Map;

public class EasyMap
{
    /** @return a map of the keys and values given in turn: key, value, key, value, ... */
    public static Map build(Object... keysAndValues)
    {
        final Map map = new HashMap();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static <K, V> Map<K, V> build(K key, V value)
    {
        final Map<K, V> map = new HashMap<K, V>();
        map.put(key, value);
        return map;
    }

    public static <K, V> Map<K, V> build(K key1, V value1, K key2, V value2, K key3, V value3)
    {
        final Map<K, V> map = build(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        return map;
    }
}
