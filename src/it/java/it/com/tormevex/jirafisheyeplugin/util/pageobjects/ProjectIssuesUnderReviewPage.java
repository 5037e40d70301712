/*
 * Page object for the issues-under-review listing of a project's review tab. getIssuesUnderReview
 * wraps each selected table row in an IssueUnderReviewItem, which reads the issue key, review
 * count and summary from fixed cell positions. clickReviewsPanel switches to the first tab and
 * binds a ProjectReviewPage for the same project.
 */
package it.com.tormevex.jirafisheyeplugin.util.pageobjects;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * Page object for the project issues under review page.
 */
public class ProjectIssuesUnderReviewPage implements Page {

    @Inject
    private PageBinder binder;

    private final String projectKey;

    @ElementBy(className = "review-listing")
    private PageElement reviewListing;

    /**
     * nth-child(2n-1) picks the odd body rows, the first, third, fifth and so on, so even rows are
     * never read as issues.
     */
    @ElementBy(cssSelector = "table > tbody tr:nth-child(2n-1)", within = "reviewListing")
    private Iterable<PageElement> issueRows;

    @ElementBy(cssSelector = ".tabs-menu li:nth-child(1) a")
    private PageElement recentReviewsTabLink;


    public ProjectIssuesUnderReviewPage(String projectKey) {
        this.projectKey = projectKey;
    }

    public Iterable<IssueUnderReviewItem> getIssuesUnderReview() {
        return Iterables.transform(issueRows, new Function<PageElement, IssueUnderReviewItem>() {
            @Override
            public IssueUnderReviewItem apply(PageElement element) {
                return new IssueUnderReviewItem(element);
            }
        });
    }

    @Override
    public String getUrl() {
        return String.format("/browse/%s/?report=com.atlassian.jirafisheyeplugin:fisheye-projectpanel&mode=byissue&selectedTab=com.atlassian.jirafisheyeplugin:crucible-projectpanel", projectKey);
    }

    public ProjectReviewPage clickReviewsPanel() {
        recentReviewsTabLink.click();
        // Binding the new page object runs its injection and load waits for the same project key.
        return binder.bind(ProjectReviewPage.class, projectKey);
    }

    public static class IssueUnderReviewItem {

        private final PageElement element;

        public IssueUnderReviewItem(PageElement element) {
            this.element = element;
        }

        public String getIssueKey() {
            // The cells are looked up again on every call; index 1 is the second cell of the row.
            return element.findAll(By.tagName("td")).get(1).getText();
        }

        public Integer getReviewCount() {
            // Takes the text before the first space of the third cell, so "3 reviews" gives 3;
            // text that does not start with a number throws NumberFormatException.
            return Integer.valueOf(element.findAll(By.tagName("td")).get(2).getText().split(" ")[0]);
        }

        public String getIssueSummary() {
            return element.findAll(By.tagName("td")).get(3).getText();
        }

    }

}
