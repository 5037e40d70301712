/*
 * Page object for the unlicensed project type screen, opened at whatever URL the test passes in.
 */
package it.com.tormevex.jirafisheyeplugin.util.pageobjects;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;

public class UnlicensedSoftwarePage implements Page {

    private final String url;

    @ElementBy(cssSelector = "#unlicensed-project-type .aui-button")
    private PageElement continueButton;

    @ElementBy(cssSelector = "#unlicensed-project-type .image")
    private PageElement imageDiv;

    public UnlicensedSoftwarePage(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public String getContinueUrl() {
        // The continue button is read as a link, and its href is returned.
        return continueButton.getAttribute("href");
    }

    public boolean isImageShown() {
        // An image element with zero height counts as not shown, even when it is present in the
        // page.
        return imageDiv.getSize().getHeight() > 0;
    }
}
