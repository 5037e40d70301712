package com.atlassian.jirafisheyeplugin.config.fisheye;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.jirafisheyeplugin.config.PropertySetHolder;
import com.opensymphony.module.propertyset.PropertySet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * FishEyePropertiesImpl over a property set that, like OpenSymphony's, keeps one type per key.
 */
public class FishEyePropertiesImplPropertySetTest
{
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<String, Integer> types = new HashMap<String, Integer>();
    private final FishEyePropertiesImpl properties = new FishEyePropertiesImpl(new PropertySetHolder()
    {
        private final PropertySet propertySet = propertySet();

        public PropertySet get()
        {
            return propertySet;
        }

        public void reset()
        {
        }
    });

    @Test
    public void valuesReadBackAsTheyWereSet()
    {
        properties.setString("s", "text");
        properties.setLong("l", 42L);
        properties.setBoolean("b", true);
        properties.setCollection("c", Arrays.asList("a", "b"));
        final Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("k", "v w");
        properties.setMap("m", map);

        assertEquals("text", properties.getString("s"));
        assertEquals(Long.valueOf(42L), properties.getLong("l"));
        assertEquals("42", properties.getString("l"));
        assertTrue(properties.getBooleanPrimitive("b"));
        assertEquals(Arrays.asList("a", "b"), properties.getCollection("c"));
        assertEquals(map, properties.getMap("m"));
    }

    @Test
    public void missingValuesReadAsNullOrEmpty()
    {
        assertNull(properties.getString("x"));
        assertNull(properties.getLong("x"));
        assertNull(properties.getBoolean("x"));
        assertFalse(properties.getBooleanPrimitive("x"));
        assertTrue(properties.getCollection("x").isEmpty());
        assertTrue(properties.getMap("x").isEmpty());
    }

    @Test
    public void aValueOfAnotherTypeIsReplacedAndNullRemoves()
    {
        properties.setString("k", "7");
        assertEquals(Long.valueOf(7L), properties.getLong("k"));
        properties.setLong("k", 8L);
        assertEquals(Integer.valueOf(PropertySet.LONG), types.get("k"));
        properties.setString("k", "junk");
        assertNull(properties.getLong("k"));
        properties.setLong("k", null);
        assertFalse(values.containsKey("k"));
    }

    private PropertySet propertySet()
    {
        return (PropertySet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PropertySet.class },
                (proxy, method, args) -> {
                    final String name = method.getName();
                    final String key = (String) args[0];
                    if (name.equals("exists"))
                    {
                        return values.containsKey(key);
                    }
                    if (name.equals("getType"))
                    {
                        return types.get(key);
                    }
                    if (name.equals("remove"))
                    {
                        types.remove(key);
                        return values.remove(key);
                    }
                    if (name.equals("getAsActualType"))
                    {
                        return values.get(key);
                    }
                    final int type = typeOf(name.substring(3));
                    if (name.startsWith("set"))
                    {
                        if (types.containsKey(key) && types.get(key) != type)
                        {
                            throw new IllegalStateException("duplicate key of another type: " + key);
                        }
                        types.put(key, type);
                        values.put(key, args[1]);
                        return null;
                    }
                    if (types.containsKey(key) && types.get(key) != type)
                    {
                        throw new IllegalStateException("wrong type: " + key);
                    }
                    return values.get(key);
                });
    }

    private static int typeOf(String name)
    {
        switch (name)
        {
            case "String":
                return PropertySet.STRING;
            case "Text":
                return PropertySet.TEXT;
            case "Long":
                return PropertySet.LONG;
            case "Boolean":
                return PropertySet.BOOLEAN;
            default:
                throw new UnsupportedOperationException(name);
        }
    }
}
