/*
 * Models the review tab of an issue page as a page object for integration tests. The binder fills
 * the annotated fields, runs waitUntilLoaded after opening getUrl, and getReviews then wraps every
 * review entry in the panel as a ReviewItem.
 */
package it.com.tormevex.jirafisheyeplugin.util.pageobjects;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.google.common.collect.Iterables;

public class IssueReviewPanel implements Page {

    private final String issueKey;

    @ElementBy(id="com-atlassian-jirafisheyeplugin-crucible-issuepanel")
    private PageElement issuePanel;

    @ElementBy(className = "message-container", within = "issuePanel")
    private PageElement noReviewsMessage;

    /**
     * This single element serves only the load wait, where any one visible review is enough; the
     * iterable below uses the same selector to list them all.
     */
    @ElementBy(className = "activity-crucible-review", within = "issuePanel")
    private PageElement crucibleItem;

    @ElementBy(className = "activity-crucible-review", within = "issuePanel")
    private Iterable<PageElement> crucibleItems;

    public IssueReviewPanel(String issueKey) {
        this.issueKey = issueKey;
    }

    @Override
    public String getUrl() {
        return String.format("/browse/%s?page=com.atlassian.jirafisheyeplugin:crucible-issuepanel", issueKey);
    }

    /**
     * Waits until either the empty message or a review item is shown.
     */
    @WaitUntil
    public void waitUntilLoaded() {
        // Either condition ends the wait, so a panel with no reviews counts as loaded just like
        // one with reviews; if neither shows within the default timeout the poller fails with this
        // message.
        Poller.waitUntilTrue("Failed to load the panel", Conditions.or(
                noReviewsMessage.timed().isVisible(),
                crucibleItem.timed().isVisible()
        ));
    }

    public Iterable<ReviewItem> getReviews() {
        // Iterables.transform gives a lazy view, so each ReviewItem is built only when the result
        // is iterated.
        return  Iterables.transform(crucibleItems, ReviewItem.FROM_ELEMENT);
    }

}
