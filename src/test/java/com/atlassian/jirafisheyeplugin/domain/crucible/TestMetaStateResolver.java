package com.atlassian.jirafisheyeplugin.domain.crucible;

import junit.framework.TestCase;

public class TestMetaStateResolver extends TestCase
{

    public void testResolve()
    {
        // Matching ignores case: draft resolves to DRAFT, review to OPEN and closed to CLOSED.
        assertEquals(MetaStateResolver.OPEN, MetaStateResolver.resolve("review"));
        assertEquals(MetaStateResolver.OPEN, MetaStateResolver.resolve("REVIEW"));

        assertEquals(MetaStateResolver.DRAFT, MetaStateResolver.resolve("draft"));
        assertEquals(MetaStateResolver.DRAFT, MetaStateResolver.resolve("DRAfT"));

        assertEquals(MetaStateResolver.CLOSED, MetaStateResolver.resolve("closed"));
        assertEquals(MetaStateResolver.CLOSED, MetaStateResolver.resolve("Closed"));

        // Any other name, including custom states, falls back to OTHER.
        assertEquals(MetaStateResolver.OTHER, MetaStateResolver.resolve("unknown"));
        assertEquals(MetaStateResolver.OTHER, MetaStateResolver.resolve("custom-state-1"));
    }
}
