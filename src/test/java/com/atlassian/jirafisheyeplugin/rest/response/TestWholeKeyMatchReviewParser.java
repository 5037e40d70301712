package com.atlassian.jirafisheyeplugin.rest.response;

import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewImpl;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * Checks WholeKeyMatchReviewParser.passesFilter. A review passes when the issue key appears as a
 * whole key in its title or among its linked issues. The description alone never counts.
 */
public class TestWholeKeyMatchReviewParser extends TestCase
{
    private static final String ISSUE = "TST-1";
    private static final String LINKED_ISSUE = "TST-2";
    private WholeKeyMatchReviewParser parser;

    /**
     * Every review has id CR-1, state "review" and meta state 1. linkedIssues may be null, as the
     * two-argument helpers pass.
     */
    private Review testReview(String title, String description, List<String> linkedIssues)
    {
        return new ReviewImpl("CR-1", title, description, "review", 1,
                "http://localhost/", new ArrayList(), linkedIssues);
    }

    /*
     * Without linked issues, a review should only pass the filter when the whole issue key
     * appears in its title. These tests ensure that we don't see reviews where:
     * -The issue key only appears in the review description.
     * -The issue key is only part of a longer or similar key.
     */
    public void testFilter()
    {
        parser = new WholeKeyMatchReviewParser("TST-1");

        /*
         * Can we pass similar cases that *should* find a match for TST-1
         */
        tp("CR-1394: TST-1 Review", "Some code"); //Title
        tp("CR-1394: TST-1", "Some code");        //Title
        tp("TST-1 CR-1394: Review", "Some code"); //Title
        tp("(TST-1) Some code", "(TST-1) CR-1394: Review");     //Title and description
        tp("TST-1:", "TST-1 CR-1394: Review");                  //Title and description
        // "CR-TST-123" contains "TST-1" only as a prefix of a longer number, so the pass comes
        // from the standalone "TST-1,".
        tp("CR-TST-123 TST-1, TST-2, TST-3, CR-1423", "TST-1 CR-1394: Review");                  //All together...
        // This passes because of the standalone "TST-1,". The same "CR-TST-1" without it fails.
        tp("CR-TST-1 TST-1, TST-2, TST-3, CR-1423", "TST-1 CR-1394: Review");                  //All together...

        /*
         * Should not find a match where TST-1 is only in the description, or is part of a longer or similar key
         */
        tf("Some code", "CR-1394: TST-1 Review");   //Only the description has TST-1

        tf("Some code", "CR-1394: TST-1");          //Only the description has TST-1
        tf("Some code", "TST-1 CR-1394: Review");   //Only the description has TST-1

        // A letter right before the key is enough to reject it.
        tf("CR-1394: STST-1 Review", "Some code");     //Title has a *superstring* of TST-1
        // A trailing digit makes a different key: TST-10 is not TST-1.
        tf("CR-1394: TST-10", "Some code");            //Title has a *superstring* of TST-1
        tf("TST-1A CR-1394: Review", "Some code");     //Title has a *superstring* of TST-1

        tf("Some code", "CR-1394: STST-1 Review");         //Description has a *superstring* of TST-1
        tf("Some code", "CR-1394: TST-10");                //Description has a *superstring* of TST-1
        tf("Some code", "TST-1A CR-1394: Review");         //Description has a *superstring* of TST-1

        tf("(TSTA-1) Some code", "(TSTA-1) CR-1394: Review");             //Title and description have a *similar* key TSTA-1 NOT TST-1
        tf("TSTA-1:", "TSTA-1 CR-1394: Review");                         //Title and description have a *similar* key TSTA-1 NOT TST-1
        tf("CR-TST-123 TST-2, TST-3, CR-1423", "CR-1394: Review");       //No mention of TST-1 in title/descript (despite other fake matches)
        // "CR-TST-1" does not count as a whole-key match in either field, so this fails.
        tf("CR-TST-1 TST-2, TST-3, CR-1423", "CR-TST-1 CR-1394: Review");       //No mention of TST-1 in title/descript (despite other fake matches)
    }

    public void testFilterLinkedIssues()
    {
        parser = new WholeKeyMatchReviewParser("TST-2");

        /*
         * Can we pass similar cases that *should* find a match for TST-2
         */
        tp("CR-1394: TST-1 Review", "Some code", Lists.newArrayList(LINKED_ISSUE));  //Linked issues
        // The linked list is searched as a whole; other entries, in any case, do not block the
        // match.
        tp("CR-1394: TST-1 Review", "Some code", Lists.newArrayList(LINKED_ISSUE, "tst-1")); //Linked issues
        tp("CR-1394: TST-1 Review", "Some code", Lists.newArrayList("tst-1", LINKED_ISSUE)); //Linked issues
        tp("CR-1394: TST-1 Review", LINKED_ISSUE, Lists.newArrayList("tst-1", LINKED_ISSUE)); //Linked issues
        tp(String.format("CR-1394: %s", LINKED_ISSUE), "Some code", Lists.newArrayList("tst-1", LINKED_ISSUE));
        // A title match alone suffices even when the linked issues omit the key.
        tp(String.format("CR-1394: %s", LINKED_ISSUE), "Some code", Lists.newArrayList("tst-1"));
        tp(String.format("CR-1394: %s", LINKED_ISSUE), LINKED_ISSUE, Lists.newArrayList("tst-1"));

        tp("CR-1394: TST-2 Review", "Some code", Lists.newArrayList("tst-1", LINKED_ISSUE, "tst-3"));

        /*
         * Should not find a match when TST-2 is neither a linked issue nor in the title
         */
        tf("CR-1394: STST-1 Review", "Some code", Lists.newArrayList(ISSUE));
        tf("CR-1394: STST-1 Review", "Some code", Lists.newArrayList("STST-1", ISSUE));
        // TST-2 in the description is still not enough when it is neither in the title nor linked.
        tf("CR-1394: STST-1 Review", LINKED_ISSUE, Lists.newArrayList("STST-1", ISSUE));
    }

    private void tp(String title, String description)
    {
        // Null linked issues mean only the title can produce a match.
        tp(title, description, null);
    }

    private void tp(String title, String description, List<String> linkedIssues)
    {
        assertTrue(parser.passesFilter(testReview(title, description, linkedIssues)));
    }

    private void tf(String title, String description)
    {
        tf(title, description, null);
    }

    private void tf(String title, String description, List<String> linkedIssues)
    {
        assertFalse(parser.passesFilter(testReview(title, description, linkedIssues)));
    }
}
