/*
 * Checks that getCruProjectKey returns the part of a review id before the hyphen, for example TST
 * from TST-1 and CR from CR-240214.
 */
package com.atlassian.jirafisheyeplugin.domain.crucible;

import junit.framework.TestCase;

public class TestReviewImpl extends TestCase
{
    public void testGetCruProjectKey()
    {
        ReviewImpl r1 = new ReviewImpl("TST-1", null, null, null, 3, null);
        assertEquals("TST", r1.getCruProjectKey());

        ReviewImpl r2 = new ReviewImpl("CR-240214", null, null, null, 3, null);
        assertEquals("CR", r2.getCruProjectKey());
    }

}
