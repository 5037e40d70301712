/*
 * Page object for a project's source tab; getSourceItems first calls the inherited
 * assertPanelVisible and then wraps each commit entry in the changeset listing as a SourceItem.
 */
package it.com.tormevex.jirafisheyeplugin.util.pageobjects;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.google.common.collect.Iterables;

import it.com.tormevex.jirafisheyeplugin.util.pageobjects.p4.AbstractProjectPage;

public class ProjectSourcePage extends AbstractProjectPage implements Page {

    private final String projectKey;

    public ProjectSourcePage(String projectKey) {
        this.projectKey = projectKey;
    }

    @ElementBy(className = "changeset-listing")
    private PageElement changesetList;

    @ElementBy(className = "activity-fisheye-source", within = "changesetList")
    private Iterable<PageElement> sourceItems;

    public Iterable<SourceItem> getSourceItems() {
        assertPanelVisible();
        // Lazy view: each SourceItem is built only when the result is iterated.
        return Iterables.transform(sourceItems, SourceItem.FROM_ELEMENT);
    }

    @Override
    public String getUrl() {
        // Same browse path as the reviews tab, differing only in the selected tab.
        return String.format("/browse/%s?selectedTab=com.atlassian.jirafisheyeplugin:fisheye-projectpanel", projectKey);
    }
}
