package com.atlassian.jirafisheyeplugin.domain.crucible;

import junit.framework.TestCase;

public class TestMetaStateResolver extends TestCase
{

    public void testResolve()
    {
        // Matching ignores case: draft resolves to 0, review to 1 and closed to 2.
        assertEquals(1, MetaStateResolver.resolve("review"));
        assertEquals(1, MetaStateResolver.resolve("REVIEW"));

        assertEquals(0, MetaStateResolver.resolve("draft"));
        assertEquals(0, MetaStateResolver.resolve("DRAfT"));

        assertEquals(2, MetaStateResolver.resolve("closed"));
        assertEquals(2, MetaStateResolver.resolve("Closed"));

        // Any other name, including custom states, falls back to 3.
        assertEquals(3, MetaStateResolver.resolve("unknown"));
        assertEquals(3, MetaStateResolver.resolve("custom-state-1"));
    }
}
