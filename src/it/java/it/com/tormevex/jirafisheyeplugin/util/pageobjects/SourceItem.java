/*
 * Wraps one commit entry and reads its author, changeset id, message, repository, branch, review
 * link, touched file paths and linked review keys from child elements. FROM_ELEMENT lets the
 * panels and pages build these items with Iterables.transform.
 */
package it.com.tormevex.jirafisheyeplugin.util.pageobjects;

import com.atlassian.jira.pageobjects.framework.elements.PageElements;
import com.atlassian.pageobjects.elements.PageElement;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import org.openqa.selenium.By;

/**
 * Represents a FishEye source item
 */
public class SourceItem {

    private PageElement element;

    public SourceItem(PageElement element) {
        this.element = element;
    }

    /**
     * Each getter looks its child up again on every call, so the value follows the current page.
     */
    public String getAuthor() {
        return element.find(By.className("user")).getText();
    }

    public String getCsid() {
        return element.find(By.className("fe_csid")).getText();
    }

    public String getMessage() {
        return element.find(By.className("commit-message")).getText();
    }

    public String getRepository() {
        return element.find(By.className("repo-name")).getText();
    }

    public String getBranch() {
        return element.find(By.className("branch-name")).getText();
    }

    /**
     * Returns the link's href attribute rather than its text.
     */
    public String getCreateReviewLinkTarget() {
        return element.find(By.cssSelector(".visible-action-links a")).getAttribute("href");
    }

    public List<String> getFilenames() {
        // Lists.transform gives a lazy view: the path elements are found now, but each one's text
        // is read only when that entry is accessed.
        return Lists.transform(element.findAll(By.cssSelector(".commit-files .path")), PageElements.TEXT);
    }
    /**
     * One entry per review key element; empty when the commit shows no linked reviews.
     */
    public Iterable<String> getReviewIds() {
        return Lists.transform(element.findAll(By.className("review-key")), PageElements.TEXT);
    }

    public static Function<PageElement, SourceItem> FROM_ELEMENT = new Function<PageElement, SourceItem>() {
        @Override
        public SourceItem apply(PageElement element) {
            return new SourceItem(element);
        }
    };
}
