/*
 * Sorts lists of Review objects with ReviewIdComparator.COMPARATOR and checks that keys order by
 * their trailing number rather than as plain strings, including keys that carry an extra project
 * segment.
 */
package com.atlassian.jirafisheyeplugin.domain.crucible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

public class TestReviewIdComparator extends TestCase
{
    public void testReviewIdComparator()
    {
        List l = new ArrayList();
        l.add(genReview("CR-10"));
        l.add(genReview("CR-23"));
        l.add(genReview("CR-15"));
        l.add(genReview("CR-5"));
        l.add(genReview("CR-2"));
        l.add(genReview("CR-111"));
        l.add(genReview("CR-7"));
        // Plain string order would put CR-10, CR-111 and CR-15 next to each other; ordering on the
        // numeric suffix gives 2, 5, 7, 10, 15, 23, 111 instead.
        Collections.sort(l, ReviewIdComparator.COMPARATOR);

        Iterator it = l.iterator();
        assertReviewKey("CR-2", (Review) it.next());
        assertReviewKey("CR-5", (Review) it.next());
        assertReviewKey("CR-7", (Review) it.next());
        assertReviewKey("CR-10", (Review) it.next());
        assertReviewKey("CR-15", (Review) it.next());
        assertReviewKey("CR-23", (Review) it.next());
        assertReviewKey("CR-111", (Review) it.next());
        assertFalse(it.hasNext());
    }

    public void testReviewIdComparatorHandlesProjectRelatedReviewKeys()
    {
        List l = new ArrayList();
        l.add(genReview("CR-10"));
        l.add(genReview("CR-PRJ-23"));
        l.add(genReview("CR-FE-15"));
        l.add(genReview("CR-FE-4"));

        // The middle segment does not decide the order here: the suffixes 4, 10, 15 and 23 set the
        // result even though FE, PRJ and no segment at all are mixed.
        Collections.sort(l, ReviewIdComparator.COMPARATOR);

        Iterator it = l.iterator();
        assertReviewKey("CR-FE-4", (Review) it.next());
        assertReviewKey("CR-10", (Review) it.next());
        assertReviewKey("CR-FE-15", (Review) it.next());
        assertReviewKey("CR-PRJ-23", (Review) it.next());
        assertFalse(it.hasNext());
    }

    private void assertReviewKey(String key, Review review)
    {
        assertEquals(key, review.getId());
    }

    private Review genReview(String key)
    {
        // Only the id is sorted on in these tests, so the other text fields are left null.
        return new ReviewImpl(key, null, null, null, 3, null);
    }
}
