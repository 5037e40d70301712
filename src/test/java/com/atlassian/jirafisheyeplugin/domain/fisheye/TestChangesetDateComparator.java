/*
 * Checks that ChangesetDateComparator.CHRONOLOGICAL and REVERSE_CHRONOLOGICAL order changesets by
 * date. Five changesets fall a day, an hour, a minute and a second before one reference instant,
 * and at the instant itself. Each test sorts them from the opposite order, then sorts the already
 * sorted list again to confirm that the order holds.
 */
package com.atlassian.jirafisheyeplugin.domain.fisheye;

import com.atlassian.core.util.collection.EasyList;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

public class TestChangesetDateComparator extends TestCase
{
    /**
     * DAY_MS works out to 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long SEC_MS = 1_000;
    private static final long MIN_MS = 60 * SEC_MS;
    private static final long HOUR_MS = 60 * MIN_MS;
    private static final long DAY_MS = 24 * HOUR_MS;
    /**
     * Declared before the changeset fields, so it is already set when their initializers call
     * mockChangeset; every offset is measured from this single instant.
     */
    private final long ref = new Date().getTime();
    private final Changeset
        first = mockChangeset(ref - DAY_MS),
        second = mockChangeset(ref - HOUR_MS),
        third = mockChangeset(ref - MIN_MS),
        fourth = mockChangeset(ref - SEC_MS),
        fifth = mockChangeset(ref);

    public void testChronological() {
        List list = EasyList.build(fifth, fourth, third, second, first);
        Collections.sort(list, ChangesetDateComparator.CHRONOLOGICAL);
        assertEquals(EasyList.build(first, second, third, fourth, fifth), list);
        Collections.sort(list, ChangesetDateComparator.CHRONOLOGICAL);
        assertEquals(EasyList.build(first, second, third, fourth, fifth), list);
    }

    public void testReverseChronological() {
        List list = EasyList.build(first, second, third, fourth, fifth);
        Collections.sort(list, ChangesetDateComparator.REVERSE_CHRONOLOGICAL);
        assertEquals(EasyList.build(fifth, fourth, third, second, first), list);
        Collections.sort(list, ChangesetDateComparator.REVERSE_CHRONOLOGICAL);
        assertEquals(EasyList.build(fifth, fourth, third, second, first), list);
    }

    private Changeset mockChangeset(long longMs) {
        // Only the date drives the comparators. Putting the millisecond value into the repository
        // and changeset id keeps the five objects distinct, while the author, comment and related
        // fields stay null.
        return new Changeset("rep" + longMs, "csid" + longMs, null, new Date(longMs), null, null, null, false, "branch");
    }
}
