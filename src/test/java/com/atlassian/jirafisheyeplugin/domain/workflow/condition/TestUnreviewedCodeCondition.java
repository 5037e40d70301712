/*
 * Checks that the unreviewed-code condition passes only when every changeset on the issue has at
 * least one review. A fresh condition per check returns jMock proxies for both managers, and the
 * change-set manager yields the issue's changesets. For each changeset it checks, the condition
 * reads the issue's project key and asks the review manager for reviews by project key, changeset
 * id and repository. Each expectation is armed for one lookup, so the tests also pin down that
 * lookups stop at the first changeset with no reviews.
 */
package com.atlassian.jirafisheyeplugin.domain.workflow.condition;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ChangeSetManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ChangeSets;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Changeset;

import java.util.Collections;
import java.util.List;

import org.jmock.Mock;

public class TestUnreviewedCodeCondition extends AbstractFishEyePluginTest
{
    /**
     * Despite its name this is the transient-vars key under which the issue is stored, not an
     * issue key.
     */
    private static final String ORIGINAL_ISSUE_KEY = "originalissueobject";

    Mock mockChangeSetManager;
    ChangeSetManager changeSetManager;
    Mock mockReviewManager;
    ReviewManager reviewManager;

    Mock mockProject;
    Project project;
    Mock mockIssue;
    Issue issue;
    Mock mockReview;
    Review review;
    Mock mockReview2;
    Review review2;

    @Override
    protected void setUp() throws Exception
    {
        mockChangeSetManager = new Mock(ChangeSetManager.class);
        changeSetManager = (ChangeSetManager) mockChangeSetManager.proxy();
        mockReviewManager = new Mock(ReviewManager.class);
        reviewManager = (ReviewManager) mockReviewManager.proxy();

        mockProject = new Mock(Project.class);
        project = (Project) mockProject.proxy();
        mockIssue = new Mock(Issue.class);
        issue = (Issue) mockIssue.proxy();
        mockReview = new Mock(Review.class);
        review = (Review) mockReview.proxy();
        mockReview2 = new Mock(Review.class);
        review2 = (Review) mockReview2.proxy();
    }

    private UnreviewedCodeCondition condition()
    {
        // A new instance per call, so nothing carries over between checks.
        return new UnreviewedCodeCondition()
        {
            @Override
            protected ReviewManager getReviewManager()
            {
                return TestUnreviewedCodeCondition.this.reviewManager;
            }

            @Override
            protected ChangeSetManager getChangeSetManager()
            {
                return TestUnreviewedCodeCondition.this.changeSetManager;
            }
        };
    }

    private void setupChangesets(ChangeSets changesets)
    {
        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq(issue)).will(returnValue(changesets));
    }

    private void setupReviews(Changeset cs, List reviews)
    {
        // Each call arms one more getProjectObject and getKey pair, so a test that checks two
        // changesets must call this helper twice.
        mockIssue.expects(once()).method("getProjectObject").will(returnValue(project));
        mockProject.expects(once()).method("getKey").will(returnValue("YAY"));
        // "myrepo" must equal the repository each test's changesets were built with, and the csid
        // must match the changeset given.
        mockReviewManager.expects(once()).method("getReviewsForChangeset").with(eq("YAY"), eq(cs.getCsid()), eq("myrepo"))
                .will(returnValue(reviews));
    }

    private boolean conditionPasses()
    {
        // The args map is empty, so the result depends only on the changesets and their reviews.
        return condition().passesCondition(EasyMap.build(ORIGINAL_ISSUE_KEY, issue), Collections.EMPTY_MAP, null);
    }

    private Changeset cs(String rep, String csid)
    {
        // Only the repository and changeset id vary between tests; the other constructor values
        // are fixed.
        return new Changeset(rep, csid, null, true, "branch");
    }

    public void testNoChangesets()
    {
        // No changesets means nothing is unreviewed, so the condition passes.
        setupChangesets(new ChangeSets(Collections.EMPTY_LIST, Collections.EMPTY_LIST));

        assertTrue(conditionPasses());
    }

    public void testAllUnreviewedChangesets()
    {
        Changeset cs0 = cs("myrepo", "1234");
        Changeset cs1 = cs("myrepo", "5678");
        setupChangesets(new ChangeSets(EasyList.build(cs0, cs1), Collections.EMPTY_LIST));
        // Only cs0 gets a review lookup: finding it unreviewed must end the check, since a lookup
        // for cs1 would match no expectation.
        setupReviews(cs0, Collections.EMPTY_LIST);

        assertFalse(conditionPasses());
    }

    public void testSomeUnreviewedChangesets()
    {
        Changeset cs0 = cs("myrepo", "1234");
        Changeset cs1 = cs("myrepo", "5678");
        setupChangesets(new ChangeSets(EasyList.build(cs0, cs1), Collections.EMPTY_LIST));
        // cs0 has a review and cs1 has none, so both are looked up in list order and the second
        // one fails the condition.
        setupReviews(cs0, EasyList.build(review));
        setupReviews(cs1, Collections.EMPTY_LIST);

        assertFalse(conditionPasses());
    }

    public void testAllReviewedChangesets()
    {
        Changeset cs0 = cs("myrepo", "1234");
        Changeset cs1 = cs("myrepo", "5678");
        setupChangesets(new ChangeSets(EasyList.build(cs0, cs1), Collections.EMPTY_LIST));
        setupReviews(cs0, EasyList.build(review));
        // Each changeset has its own review, so every lookup finds one and the condition passes.
        setupReviews(cs1, EasyList.build(review2));

        assertTrue(conditionPasses());
    }

}
