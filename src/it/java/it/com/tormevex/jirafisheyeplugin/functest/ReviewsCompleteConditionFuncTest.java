/*
 * Checks that issue JFEP-1's "Resolve Issue" transition follows the state of the reviews tied to
 * it. The transition is present with no review, present once a review is approved and then closed,
 * and absent while an approved review is left unclosed. Each test creates its own review through
 * the reviews rule on the first test server, changes its state, and only then reads the issue's
 * transitions through the backdoor. The check therefore sees the review state the test has just
 * set.
 */
package it.com.tormevex.jirafisheyeplugin.functest;

import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueTransitionsMeta;

import it.com.tormevex.jirafisheyeplugin.util.FuncTestBase;
import it.com.tormevex.jirafisheyeplugin.util.fecru.FecruReviewsRule;
import it.com.tormevex.jirafisheyeplugin.util.fecru.FecruTestData;
import it.com.tormevex.jirafisheyeplugin.util.jira.TransitionWithName;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;

public class ReviewsCompleteConditionFuncTest extends FuncTestBase
{
    /**
     * Points at the same server that FuncTestBase links to Jira in setUp, so reviews made here are
     * the ones the condition looks at.
     */
    @Rule
    public FecruReviewsRule reviews = new FecruReviewsRule(FecruTestData.FECRU1_URL);

    @Test
    public void shouldAllowTransitioningWhenNoReviews() throws Exception
    {
        List<IssueTransitionsMeta.Transition> transitions = product.backdoor().issues().getIssue("JFEP-1", Issue.Expand.transitions).transitions;
        Assert.assertThat("Should have a resolve transition, when no reviews open", transitions, Matchers.hasItem(new TransitionWithName("Resolve Issue")));
    }

    @Test
    public void shouldAllowTransitioningWhenReviewsClosed() throws Exception
    {
        // The review is made with the issue key JFEP-1 for one changeset in repository JFP-test1,
        // which ties it to the issue under test.
        String review = reviews.createReviewForChangeset("JFEP-1", "CR", "", "JFP-test1", "69b364639b83717ca2eca4a80f47de72d48ca328");
        reviews.fecru().changeReviewState(review, ReviewService.Action.Approve);
        // Close follows Approve, the same first step as in the open-review test, so the two tests
        // differ only in whether the review is closed.
        reviews.fecru().changeReviewState(review, ReviewService.Action.Close);

        List<IssueTransitionsMeta.Transition> transitions = product.backdoor().issues().getIssue("JFEP-1", Issue.Expand.transitions).transitions;
        Assert.assertThat("Should have a resolve transition, when reviews closed", transitions, Matchers.hasItem(new TransitionWithName("Resolve Issue")));

    }

    @Test
    public void shouldPreventTransitioningWhenReviewsOpen() throws Exception
    {
        String review = reviews.createReviewForChangeset("JFEP-1", "CR", "", "JFP-test1", "69b364639b83717ca2eca4a80f47de72d48ca328");
        // The test stops after Approve, leaving the review open, which is the case that must hide
        // the transition.
        reviews.fecru().changeReviewState(review, ReviewService.Action.Approve);

        List<IssueTransitionsMeta.Transition> transitions = product.backdoor().issues().getIssue("JFEP-1", Issue.Expand.transitions).transitions;
        Assert.assertThat("Should not have a resolve transition, when reviews open", transitions, Matchers.not(Matchers.hasItem(new TransitionWithName("Resolve Issue"))));
    }
}
