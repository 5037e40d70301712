/*
 * Drives the source tab of an issue page in integration tests. After binding, waitUntilLoaded
 * holds until an error, the empty message or a commit entry appears, and getSourceItems then reads
 * the listed commits. getExtraItems opens the extra changesets table once and reads its rows as
 * repository and commit pairs, compared by value through ShowMoreItem. The expandedMoreChangesets
 * flag is the only state kept between calls, so the show-more button is clicked at most once per
 * instance.
 */
package it.com.tormevex.jirafisheyeplugin.util.pageobjects;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;

import java.util.List;

import javax.inject.Inject;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;

public class IssueSourcePanel implements Page {

    private final String issueKey;

    public IssueSourcePanel(String issueKey) {
        this.issueKey = issueKey;
    }

    @Override
    public String getUrl() {
        return String.format("/browse/%s?page=com.atlassian.jirafisheyeplugin:fisheye-issuepanel", issueKey);
    }

    /**
     * Waits until an error, the empty message or a source item is shown.
     */
    @WaitUntil
    public void waitUntilLoaded() {
        // Any of the three outcomes ends the wait, so a repository error also counts as loaded;
        // tests then check which element is actually shown.
        Poller.waitUntilTrue("Failed to load the panel", Conditions.or(
                fisheyeError.timed().isVisible(),
                noCommitsMessage.timed().isVisible(),
                fisheyeItem.timed().isVisible()
        ));
    }

    /**
     * Injected by the binder; used only to scroll the show-more button into view before it is
     * clicked.
     */
    @Inject
    protected JavascriptExecutor javascriptExecutor;

    @ElementBy(id = "com-atlassian-jirafisheyeplugin-fisheye-issuepanel")
    private PageElement issuePanel;

    @ElementBy(className = "fisheye-repository-error", within = "issuePanel")
    private PageElement fisheyeError;

    @ElementBy(cssSelector = ".create-review-form button", within = "issuePanel")
    private PageElement createReviewForAllButton;

    @ElementBy(id = "more-changesets-action")
    private PageElement moreChangesets;

    @ElementBy(id = "more-changeset-link", within = "moreChangesets")
    private PageElement showMoreButton;

    @ElementBy(cssSelector = "#more-changesets-action > table")
    private PageElement moreChangesetsTable;

    @ElementBy(className = "message-container", within = "issuePanel")
    private PageElement noCommitsMessage;

    @ElementBy(className = "activity-fisheye-source", within = "issuePanel")
    private PageElement fisheyeItem;

    @ElementBy(className = "activity-fisheye-source", within = "issuePanel")
    private Iterable<PageElement> sourceItems;

    /**
     * Set once the table has been opened, so later calls read the already open table instead of
     * clicking the button again.
     */
    boolean expandedMoreChangesets;

    public Iterable<SourceItem> getSourceItems() {
        return Iterables.transform(sourceItems, SourceItem.FROM_ELEMENT);
    }

    public Iterable<ShowMoreItem> getExtraItems() {
        if (!expandedMoreChangesets) {
            // Centres the button in the viewport so it is on screen when the click is sent.
            javascriptExecutor.executeScript("arguments[0].scrollIntoView({block: 'center'})", showMoreButton.asWebElement());
            showMoreButton.click();
            expandedMoreChangesets = true;
            // Rows are read only after the table is visible, so the first call does not read a
            // table that has not yet appeared; the poller fails if it never shows.
            Poller.waitUntilTrue(moreChangesetsTable.timed().isVisible());
        }
        // Each body row becomes one item, with the first cell taken as the repository and the
        // second as the commit; the rows are found now but their cells are read as the result is
        // iterated, and a row with fewer than two cells throws IndexOutOfBoundsException then.
        return Iterables.transform(moreChangesetsTable.findAll(By.cssSelector("tbody tr")), new Function<PageElement, ShowMoreItem>() {
            @Override
            public ShowMoreItem apply(PageElement row) {
                List<PageElement> cells = row.findAll(By.tagName("td"));
                return new ShowMoreItem(cells.get(0).getText(), cells.get(1).getText());
            }
        });
    }

    public boolean hasCreateReviewForAllButton() {
        // Waits up to the default timeout for the button to become visible and returns false if it
        // does not, so a negative answer costs the full timeout.
        return createReviewForAllButton.timed().isVisible().byDefaultTimeout();
    }

    /**
     * Value holder for one extra changeset row; equals and hashCode use both fields, so tests can
     * compare the rows read against expected items.
     */
    public static class ShowMoreItem {
        private final String repository;
        private final String commit;

        public ShowMoreItem(String repository, String commit) {
            this.repository = repository;
            this.commit = commit;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(repository, commit);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Comparing classes rather than using instanceof means a subclass instance never
            // equals a ShowMoreItem.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            ShowMoreItem other = (ShowMoreItem) obj;
            return Objects.equal(repository, other.repository) && Objects.equal(commit, other.commit);
        }
    }

}
