/*
 * Asks the review manager, looked up when the condition runs, for the issue's reviews, and fails
 * at the first open one.
 */
package com.atlassian.jirafisheyeplugin.domain.workflow.condition;

import java.util.Map;

import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.opensymphony.module.propertyset.PropertySet;

/**
 * Passes when no Crucible review of the issue is open.
 */
public class ReviewsCompleteCondition extends AbstractFishEyeCondition
{
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps)
    {
        for (Review review : getReviewManager().getReviewsForIssue(getIssue(transientVars)).getReviews())
        {
            if (review.isOpen())
            {
                return false;
            }
        }
        // An issue with no reviews passes, since the loop never runs.
        return true;
    }
}
