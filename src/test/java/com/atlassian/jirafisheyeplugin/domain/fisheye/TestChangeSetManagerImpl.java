/*
 * Exercises ChangeSetManagerImpl's merging of per-repository changeset lists into one date-ordered
 * result, with the overflow moved to a separate summarised list, and also its ReverseListIterator
 * helper. setUp builds a fresh manager and names three mocked repositories. Each merge test passes
 * a map from those mocks to lists of the five shared changesets, plus an empty error map. The
 * changesets are dated 5, 6, 10, 16 and 20 seconds after the epoch and spread so that repository
 * order differs from date order.
 */
package com.atlassian.jirafisheyeplugin.domain.fisheye;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.config.SearchConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStore;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class TestChangeSetManagerImpl extends TestCase {
    private static final String REP_1 = "rep1";
    private static final String REP_2 = "rep2";
    private static final String REP_3 = "rep3";
    /**
     * Dates rise with the ordinal in each name while repositories go rep1, rep3, rep1, rep2, rep2,
     * so the expected orders can only come from merging by date, not from joining the lists in map
     * order.
     */
    private static final Changeset _1st = new Changeset(REP_1, "1", "bob", new Date(5000), "TST-1", Collections.EMPTY_LIST, "test", false, "branch");
    private static final Changeset _2nd = new Changeset(REP_3, "2", "bob", new Date(6000), "TST-2", Collections.EMPTY_LIST, "test", false, "branch");
    private static final Changeset _3rd = new Changeset(REP_1, "3", "bob", new Date(10000), "TST-3", Collections.EMPTY_LIST, "test", false, "branch");
    private static final Changeset _4th = new Changeset(REP_2, "4", "bob", new Date(16000), "TST-4", Collections.EMPTY_LIST, "test", false, "branch");
    private static final Changeset _5th = new Changeset(REP_2, "5", "bob", new Date(20000), "TST-5", Collections.EMPTY_LIST, "test", false, "branch");

    @Mock
    private RefreshManager refreshManager;
    @Mock
    private FishEyeRepository repository1;
    @Mock
    private FishEyeRepository repository2;
    @Mock
    private FishEyeRepository repository3;
    private ChangeSetManagerImpl changeSetManagerImpl;
    @Mock
    private FishEyeInstanceStore instanceStore;

    public TestChangeSetManagerImpl() {
    }

    @Override
    public void setUp() throws Exception {
        // Populates the @Mock fields before the manager below is constructed with two of them.
        MockitoAnnotations.initMocks(this);

        // Only the refresh manager and instance store are supplied and the other five dependencies
        // are null. The anonymous subclass empties initialiseCache, so the tests reach
        // truncateAndSummariseChangesets without whatever that method does in the real class.
        changeSetManagerImpl = new ChangeSetManagerImpl(null, null, null, null, null, refreshManager, instanceStore) {
            @Override
            protected void initialiseCache() {
                // do not init cache in tests
            }
        };

        // Each mock reports the name carried by the changesets it is paired with; for example,
        // repository1 returns rep1 and holds _1st and _3rd.
        Mockito.when(repository1.getName()).thenReturn(REP_1);
        Mockito.when(repository2.getName()).thenReturn(REP_2);
        Mockito.when(repository3.getName()).thenReturn(REP_3);
    }

    public void testTruncateAndSummariseChangesetsNoTruncation() {
        // With the second argument at 5 and five changesets in total, all five stay in the main
        // list, and the final 0 gives oldest-first order here.
        SearchConfig cfg = new SearchConfig(null, 5, 20, false, false, true, 0);

        ChangeSets result = changeSetManagerImpl.truncateAndSummariseChangesets(cfg,
                ImmutableMap.<FishEyeRepository, List<Changeset>>of(
                        repository1, EasyList.<Changeset>build(_1st, _3rd),
                        repository2, EasyList.<Changeset>build(_4th, _5th),
                        repository3, EasyList.<Changeset>build(_2nd)),
                Collections.<FishEyeRepository, Exception>emptyMap());

        assertEquals(5, result.getChangesets().size());

        // Without truncation, all five come back oldest first, whatever repository each came from.
        Iterator iterator = result.getChangesets().iterator();
        assertEquals(_1st, iterator.next());
        assertEquals(_2nd, iterator.next());
        assertEquals(_3rd, iterator.next());
        assertEquals(_4th, iterator.next());
        assertEquals(_5th, iterator.next());
    }

    public void testTruncateAndSummariseChangesetsNoTruncationReverseSorted() {
        // Same input as the previous test, but SearchConfig.NEWEST_FIRST as the last argument
        // reverses the merged order, running from 20000 ms down to 5000 ms.
        SearchConfig cfg = new SearchConfig(null, 5, 20, false, false, true, SearchConfig.NEWEST_FIRST);

        ChangeSets result = changeSetManagerImpl.truncateAndSummariseChangesets(cfg,
                ImmutableMap.<FishEyeRepository, List<Changeset>>of(
                        repository1, EasyList.<Changeset>build(_1st, _3rd),
                        repository2, EasyList.<Changeset>build(_4th, _5th),
                        repository3, EasyList.<Changeset>build(_2nd)),
                Collections.<FishEyeRepository, Exception>emptyMap());

        assertEquals(5, result.getChangesets().size());

        Iterator iterator = result.getChangesets().iterator();
        assertEquals(_5th, iterator.next());
        assertEquals(_4th, iterator.next());
        assertEquals(_3rd, iterator.next());
        assertEquals(_2nd, iterator.next());
        assertEquals(_1st, iterator.next());
    }

    public void testTruncateAndSummariseChangesetsTruncatedSummariseMultipleInstanceOverflow() {
        // Lowering the second argument to 3 keeps the three oldest changesets (5000, 6000 and
        // 10000 ms) in the main list and moves the two newest, _4th and _5th, to the summarised
        // list, still oldest first. Repository1 keeps _3rd while all of repository2 overflows,
        // which shows the cut is made on the merged date order and not per repository.
        SearchConfig cfg = new SearchConfig(null, 3, 20, false, false, true, 0);

        ChangeSets result = changeSetManagerImpl.truncateAndSummariseChangesets(cfg,
                ImmutableMap.<FishEyeRepository, List<Changeset>>of(
                        repository1, EasyList.<Changeset>build(_1st, _3rd),
                        repository2, EasyList.<Changeset>build(_4th, _5th),
                        repository3, EasyList.<Changeset>build(_2nd)),
                Maps.<FishEyeRepository, Exception>newHashMap());

        assertEquals(3, result.getChangesets().size());

        Iterator iterator = result.getChangesets().iterator();
        assertEquals(_1st, iterator.next());
        assertEquals(_2nd, iterator.next());
        assertEquals(_3rd, iterator.next());

        assertEquals(2, result.getSummarisedChangesets().size());

        Iterator summarisedIterator = result.getSummarisedChangesets().iterator();
        assertEquals(_4th, summarisedIterator.next());
        assertEquals(_5th, summarisedIterator.next());
    }

    /**
     * Walks a four-element raw list backwards; the Integer among the Strings shows that the
     * iterator imposes no element type.
     */
    public void testReverseListIterator() {
        final String OBJ_1 = "Test 1";
        final String OBJ_2 = "Test 2";
        final Integer OBJ_3 = 3;
        final String OBJ_4 = "Test 4";

        List testList = EasyList.build(OBJ_1, OBJ_2, OBJ_3, OBJ_4);

        Iterator revIterator = new ChangeSetManagerImpl.ReverseListIterator(testList);

        assertTrue(revIterator.hasNext());
        assertEquals(OBJ_4, revIterator.next());

        assertTrue(revIterator.hasNext());
        assertEquals(OBJ_3, revIterator.next());

        assertTrue(revIterator.hasNext());
        assertEquals(OBJ_2, revIterator.next());
        // remove deletes OBJ_2, the element last returned, from the backing list, and the walk
        // still goes on to OBJ_1.
        revIterator.remove();

        assertTrue(revIterator.hasNext());
        assertEquals(OBJ_1, revIterator.next());

        assertFalse(revIterator.hasNext());

        // The backing list shrinks from four to three and keeps OBJ_1, OBJ_3 and OBJ_4 in their
        // original order.
        assertEquals(3, testList.size());
        assertEquals(OBJ_1, testList.get(0));
        assertEquals(OBJ_3, testList.get(1));
        assertEquals(OBJ_4, testList.get(2));
    }
}
