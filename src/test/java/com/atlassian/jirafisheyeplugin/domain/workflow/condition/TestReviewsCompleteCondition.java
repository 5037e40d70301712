/*
 * Checks that the reviews-complete condition passes only when no review linked to the issue is
 * open. setUp builds a condition whose getReviewManager returns a jMock proxy. Each test makes
 * that manager return a ReviewList for the issue from the transient vars and, where the list holds
 * a review, scripts that review's isOpen answer.
 */
package com.atlassian.jirafisheyeplugin.domain.workflow.condition;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewList;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewManager;

import java.util.Collections;
import java.util.Map;

import org.jmock.Mock;

public class TestReviewsCompleteCondition extends AbstractFishEyePluginTest
{
    private ReviewsCompleteCondition condition;

    private Mock mockReviewManager;
    private Mock mockReview;
    private Review review;
    /**
     * The issue mock is given no expectations, so the condition may only hand the issue to the
     * review manager, not call methods on it.
     */
    private Mock mockIssue = new Mock(Issue.class);
    private Issue issue = (Issue) mockIssue.proxy();
    private Map transientVars = EasyMap.build("originalissueobject", issue);

    public TestReviewsCompleteCondition(String s)
    {
        super(s);
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        mockReview = new Mock(Review.class);
        review = (Review) mockReview.proxy();

        mockReviewManager = new Mock(ReviewManager.class);
        // Held in a final local so the anonymous subclass below can capture it.
        final ReviewManager reviewManager = (ReviewManager) mockReviewManager.proxy();

        condition = new ReviewsCompleteCondition()
        {
            @Override
            protected ReviewManager getReviewManager()
            {
                return reviewManager;
            }
        };
    }

    public void testPassesConditionNoOpenReviews()
    {
        ReviewList reviews = new ReviewList(EasyList.build(review));
        mockReviewManager.expects(once()).method("getReviewsForIssue").with(eq(issue)).
                will(returnValue(reviews));
        mockReview.expects(once()).method("isOpen").withNoArguments().will(returnValue(false));

        // The args are null here, so the condition must reach its answer without them.
        assertTrue(condition.passesCondition(transientVars, null, null));
    }

    public void testPassesConditionNoReviews()
    {
        // An empty list passes: with no reviews there is none left open.
        ReviewList reviews = new ReviewList(Collections.EMPTY_LIST);
        mockReviewManager.expects(once()).method("getReviewsForIssue").with(eq(issue)).
                will(returnValue(reviews));

        assertTrue(condition.passesCondition(transientVars, null, null));
    }

    public void testFailsConditionOpenReview()
    {
        ReviewList reviews = new ReviewList(EasyList.build(review));
        mockReviewManager.expects(once()).method("getReviewsForIssue").with(eq(issue)).
                will(returnValue(reviews));
        // A single open review is enough to fail the condition.
        mockReview.expects(once()).method("isOpen").withNoArguments().will(returnValue(true));

        assertFalse(condition.passesCondition(transientVars, null, null));
    }
}
