/*
 * Page object for a project's reviews tab. filterByState sets the three review state checkboxes,
 * getReviewItems reads the review entries that are currently visible, and
 * clickIssuesUnderReviewPanel switches to the second tab and binds a ProjectIssuesUnderReviewPage
 * for the same project. Each of the three first calls the inherited assertPanelVisible.
 */
package it.com.tormevex.jirafisheyeplugin.util.pageobjects;

import com.atlassian.jira.pageobjects.framework.elements.PageElements;
import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.CheckboxElement;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.google.common.collect.Iterables;

import it.com.tormevex.jirafisheyeplugin.util.pageobjects.p4.AbstractProjectPage;

import javax.inject.Inject;

public class ProjectReviewPage extends AbstractProjectPage implements Page {

    @Inject
    private PageBinder binder;

    private final String projectKey;

    public ProjectReviewPage(String projectKey) {
        this.projectKey = projectKey;
    }

    @ElementBy(id="crucible-reviews")
    private PageElement reviews;

    @ElementBy(className = "activity-crucible-review", within = "reviews")
    private Iterable<PageElement> reviewItems;

    @ElementBy(id = "cb_filter_open")
    private CheckboxElement includeOpenCheckbox;

    @ElementBy(id = "cb_filter_closed")
    private CheckboxElement includeClosedCheckbox;

    @ElementBy(id = "cb_filter_draft")
    private CheckboxElement includeDraftCheckbox;

    @ElementBy(cssSelector = ".tabs-menu li:nth-child(2) a")
    private PageElement issuesUnderReviewTabLink;

    /**
     * Each flag sets its checkbox outright, so the outcome does not depend on the previous state:
     * (true, false, false) leaves only the open box checked whatever was checked before.
     */
    public void filterByState(boolean includeOpen, boolean includeClosed, boolean includeDraft) {
        assertPanelVisible();
        if (includeOpen) {
            includeOpenCheckbox.check();
        } else {
            includeOpenCheckbox.uncheck();
        }

        if (includeClosed) {
            includeClosedCheckbox.check();
        } else {
            includeClosedCheckbox.uncheck();
        }

        if (includeDraft) {
            includeDraftCheckbox.check();
        } else {
            includeDraftCheckbox.uncheck();
        }
    }

    @Override
    public String getUrl() {
        return String.format("/browse/%s?selectedTab=com.atlassian.jirafisheyeplugin:crucible-projectpanel", projectKey);
    }

    public Iterable<ReviewItem> getReviewItems() {
        assertPanelVisible();
        // Entries present in the page but not visible are skipped; both filter and transform are
        // lazy, so visibility is checked only when the result is iterated.
        return Iterables.transform(Iterables.filter(reviewItems, PageElements.isVisible()), ReviewItem.FROM_ELEMENT);
    }

    public ProjectIssuesUnderReviewPage clickIssuesUnderReviewPanel() {
        assertPanelVisible();
        issuesUnderReviewTabLink.click();
        // Binding with the same key opens the listing for this project and runs that page's load
        // handling.
        return binder.bind(ProjectIssuesUnderReviewPage.class, projectKey);
    }
}
