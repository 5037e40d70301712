/*
 * Checks that ReviewFilter.unique removes repeated Review objects from a list while keeping each
 * review's first-seen position, and that an empty list comes back empty rather than failing.
 */
package com.atlassian.jirafisheyeplugin.domain.crucible;

import com.atlassian.core.util.collection.EasyList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

public class TestReviewFilter extends TestCase
{
    /**
     * A and C share id "1" and B and D share id "2", yet both tests expect four results, so unique
     * must tell apart reviews that share an id but differ in other fields such as title or base
     * URL.
     */
    private static final Review reviewA = new ReviewImpl("1", "Test Review", "Test Review Description", "Open", 1, "http://fisheye.example.com");
    private static final Review reviewB = new ReviewImpl("2", "Test Review", "Test Review Description", "Open", 2, "http://fisheye.example.com");
    private static final Review reviewC = new ReviewImpl("1", "Test Review 2", "Test Review Description", "Open", 1, "http://fisheye2.example.com");
    private static final Review reviewD = new ReviewImpl("2", "Test Review 3", "Test Review Description", "Open", 0, "http://fisheye2.example.com");

    public void testUniqueNoDupes()
    {
        List list = EasyList.build(reviewA, reviewB, reviewC, reviewD);
        list = ReviewFilter.unique(list);
        assertEquals(4, list.size());
        // The loop body calls next() four times, so it runs exactly once; the size check just
        // above guarantees those four calls each find an element.
        for (Iterator revIt = list.iterator(); revIt.hasNext();)
        {
            Review tmp = (Review) revIt.next();
            assertEquals(reviewA, tmp);
            tmp = (Review) revIt.next();
            assertEquals(reviewB, tmp);
            tmp = (Review) revIt.next();
            assertEquals(reviewC, tmp);
            tmp = (Review) revIt.next();
            assertEquals(reviewD, tmp);
        }
    }

    public void testUniqueDupes()
    {
        // First appearances come in the order A, B, C, D, and every later repeat must be dropped
        // without reordering what remains.
        List list = EasyList.build(reviewA, reviewA, reviewB, reviewC, reviewC, reviewD, reviewA, reviewB, reviewC, reviewD);
        list = ReviewFilter.unique(list);
        assertEquals(4, list.size());
        for (Iterator revIt = list.iterator(); revIt.hasNext();)
        {
            Review tmp = (Review) revIt.next();
            assertEquals(reviewA, tmp);
            tmp = (Review) revIt.next();
            assertEquals(reviewB, tmp);
            tmp = (Review) revIt.next();
            assertEquals(reviewC, tmp);
            tmp = (Review) revIt.next();
            assertEquals(reviewD, tmp);
        }
    }

    public void testUniqueEmptyList()
    {
        List list = new ArrayList();
        list = ReviewFilter.unique(list);
        assertTrue(list.isEmpty());
    }
}
