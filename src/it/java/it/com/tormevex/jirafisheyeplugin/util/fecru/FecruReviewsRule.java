/*
 * JUnit rule that creates Crucible reviews on a single changeset and deletes them after the test.
 * The public create methods fill a ReviewData builder and hand it to the private overload. That
 * overload calls FecruControl and records the returned perma id. after() then deletes each
 * recorded review in creation order.
 */
package it.com.tormevex.jirafisheyeplugin.util.fecru;

import com.atlassian.crucible.spi.data.ReviewData;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import org.junit.rules.ExternalResource;

public class FecruReviewsRule extends ExternalResource {
    /**
     * The linked set keeps creation order and stores a perma id only once, even if it is returned
     * twice.
     */
    private final Set<String> createdReviews = Sets.newLinkedHashSet();
    private final FecruControl fecru;

    public FecruReviewsRule(String url) {
        fecru = new FecruControl(url);
    }

    public String createReviewForChangeset(String title, String project, String description, String repo, String cs) throws Exception {
        return createReviewForChangeset(title, project, description, repo, cs, null);
    }

    public String createReviewForChangeset(String title, String project, String description, String repo, String cs, Set<String> linkedIssues) throws Exception {
        final ReviewData.Builder reviewDataBuilder = new ReviewData.Builder().setProjectKey(project).setName(title).setDescription(description);
        // A null set leaves linked issues unset on the builder instead of setting an empty set.
        if (linkedIssues != null) {
            reviewDataBuilder.setLinkedIssues(linkedIssues);
        }
        return createReviewForChangeset(reviewDataBuilder, repo, cs);
    }

    private String createReviewForChangeset(ReviewData.Builder reviewData, String repository, String csid) throws Exception {
        final String reviewPermaId = fecru.createReviewForChangeset(reviewData, repository, csid);
        createdReviews.add(reviewPermaId);
        return reviewPermaId;
    }


    public FecruControl fecru() {
        return fecru;
    }
    /**
     * Ids are gathered in a separate set and removed only after the loop, because removing from
     * createdReviews while forEach iterates it would break the iteration. If any delete throws,
     * removeAll is never reached and every id stays recorded.
     */
    public void after() {

        final Set<String> reviewsToDelete = new HashSet<>();
        createdReviews.forEach(review -> {
            fecru.deleteReview(review);
            reviewsToDelete.add(review);
        });

        createdReviews.removeAll(reviewsToDelete);

    }
}
