/*
 * Tests the text encoding helpers of FishEyePropertiesImpl, built with a null argument because
 * these helpers need no property set. parseCollection splits on commas, runs of spaces or both.
 * serialiseCollection joins with a comma and a space. parseMap and serialiseMap treat a flat comma
 * list as alternating keys and values.
 */
package com.atlassian.jirafisheyeplugin.config.fisheye;

import com.atlassian.core.util.collection.EasyList;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.collections.map.ListOrderedMap;

public class TestFishEyePropertiesImpl extends TestCase {
    private FishEyePropertiesImpl props = new FishEyePropertiesImpl(null);

    public void testParseCollection() {
        Collection commas = props.parseCollection("test1,test2,test3,test4");
        assertEquals(4, commas.size());
        assertTrue(commas.contains("test1"));
        assertTrue(commas.contains("test2"));
        assertTrue(commas.contains("test3"));
        assertTrue(commas.contains("test4"));

        // Runs of two or three spaces produce no empty entries, since the size stays 4.
        Collection spaces = props.parseCollection("test1 test2  test3   test4");
        assertEquals(4, spaces.size());
        assertTrue(spaces.contains("test1"));
        assertTrue(spaces.contains("test2"));
        assertTrue(spaces.contains("test3"));
        assertTrue(spaces.contains("test4"));

        // Mixed separators, including a comma followed by a space, still give exactly four items.
        Collection both = props.parseCollection("test1,test2, test3 test4");
        assertEquals(4, both.size());
        assertTrue(both.contains("test1"));
        assertTrue(both.contains("test2"));
        assertTrue(both.contains("test3"));
        assertTrue(both.contains("test4"));


    }

    public void testSerialiseCollection() {
        List l = EasyList.build("the", "quick", "brown", "fox");
        assertEquals("the, quick, brown, fox", props.serialiseCollection(l));
    }

    public void testParseMap() {
        // Four tokens become two pairs: quick maps to fox and brown maps to treefrog.
        Map m = props.parseMap("quick,fox,brown,treefrog");
        assertEquals(2, m.size());
        assertEquals("fox", m.get("quick"));
        assertEquals("treefrog", m.get("brown"));
    }

    public void testSerialiseMap() {
        // ListOrderedMap keeps insertion order, which makes the expected string deterministic.
        Map m = new ListOrderedMap();
        m.put("quick", "fox");
        m.put("brown", "treefrog");
        // Keys and values containing spaces are written unchanged. Entries are joined by bare
        // commas, unlike the comma and space used by serialiseCollection.
        m.put("quick brown", "fox");
        m.put("brown climby", "tree frog");
        assertEquals("quick,fox,brown,treefrog,quick brown,fox,brown climby,tree frog", props.serialiseMap(m));
    }
}
