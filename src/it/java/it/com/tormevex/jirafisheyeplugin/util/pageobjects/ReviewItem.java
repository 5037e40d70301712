/*
 * Wraps one review entry on a page and reads its id, state, title and description from child
 * elements. FROM_ELEMENT is the function the panels and pages pass to Iterables.transform to build
 * these items. ReviewItemMatcher lets tests assert on a review with Hamcrest by comparing all four
 * texts against expected values.
 */
package it.com.tormevex.jirafisheyeplugin.util.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;
import org.openqa.selenium.By;

/**
 * Represents a crucible review item
 */
public class ReviewItem {

    private PageElement element;

    public ReviewItem(PageElement element) {
        this.element = element;
    }

    /**
     * Each getter runs a fresh lookup inside the entry, so it reflects the page at call time and
     * fails if that child is missing.
     */
    public String getReviewId() {
        return element.find(By.cssSelector(".action-details a")).getText();
    }

    public String getReviewState() {
        return element.find(By.cssSelector(".action-details .aui-lozenge")).getText();
    }

    public String getReviewTitle() {
        return element.find(By.className("review-title")).getText();
    }

    public String getReviewDescription() {
        return element.find(By.className("review-description")).getText();
    }

    @Override
    public String toString() {
        // Calls all four getters, so printing one item queries the browser four times.
        return MoreObjects.toStringHelper(this)
                .add("id", getReviewId())
                .add("state", getReviewState())
                .add("title", getReviewTitle())
                .add("description", getReviewDescription())
                .toString();
    }

    public static Function<PageElement, ReviewItem> FROM_ELEMENT = new Function<PageElement, ReviewItem>() {
        @Override
        public ReviewItem apply(PageElement element) {
            return new ReviewItem(element);
        }
    };

    public static class ReviewItemMatcher extends TypeSafeMatcher<ReviewItem> {
        private final String reviewId, reviewState, reviewTitle, reviewDescription;

        public ReviewItemMatcher(final String reviewId, final String reviewState, final String reviewTitle, final String reviewDescription) {
            this.reviewId = reviewId;
            this.reviewState = reviewState;
            this.reviewTitle = reviewTitle;
            this.reviewDescription = reviewDescription;
        }

        @Override
        public void describeTo(final Description description) {
            // Produces a line such as Review item{id=..., state=..., title=..., description=...},
            // so a failed assertion shows the expected values next to the actual item.
            description.appendText(MoreObjects.toStringHelper("Review item")
                    .add("id", reviewId)
                    .add("state", reviewState)
                    .add("title", reviewTitle)
                    .add("description", reviewDescription).toString());
        }

        @Override
        protected boolean matchesSafely(ReviewItem item) {
            // All four must match; Objects.equal treats two nulls as equal, and evaluation stops
            // at the first mismatch, so later fields are not read from the page.
            return Objects.equal(reviewId, item.getReviewId())
                    && Objects.equal(reviewState, item.getReviewState())
                    && Objects.equal(reviewTitle, item.getReviewTitle())
                    && Objects.equal(reviewDescription, item.getReviewDescription());
        }
    }

}
