/*
 * Renders one changeset through the viewchangeset template. The template receives the changeset,
 * its reviews, the instance URL with a trailing slash, and the commit message already made into
 * HTML. The message is either wiki-rendered or HTML-encoded, and in both cases it passes through
 * CrucibleRenderer.linkCrucibleKeys with the project keys of the changeset's reviews.
 */
package com.atlassian.jirafisheyeplugin.web.issuetabpanel.fisheye;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Changeset;
import com.atlassian.jirafisheyeplugin.util.JiraFisheyeEscapeTools;
import com.atlassian.jirafisheyeplugin.web.renderer.CrucibleRenderer;
import com.atlassian.jirafisheyeplugin.web.renderer.WikiRendererBean;

/**
 * One changeset on an issue's Source tab: its commit message, files and reviews.
 */
public class ViewChangeSetAction extends AbstractIssueAction
{
    private final Changeset changeset;
    private final List<Review> reviews;
    private final WikiRendererBean wikiRendererBean;

    /**
     * @param reviews the changeset's reviews; null when its instance runs no Crucible
     * @param wikiRendererBean renders the commit message as wiki markup; null shows it as text
     */
    public ViewChangeSetAction(IssueTabPanelModuleDescriptor descriptor, Changeset changeset, List<Review> reviews,
            WikiRendererBean wikiRendererBean)
    {
        super(descriptor);
        this.changeset = changeset;
        this.reviews = reviews;
        this.wikiRendererBean = wikiRendererBean;
    }

    public Changeset getChangeset()
    {
        return changeset;
    }

    public List<Review> getReviews()
    {
        return reviews;
    }

    @Override
    public String getHtml()
    {
        final JiraFisheyeEscapeTools textutils = new JiraFisheyeEscapeTools();
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("changeset", changeset);
        params.put("reviews", reviews);
        params.put("fisheyeurl", textutils.withSlash(changeset.getUrl()));
        params.put("message", renderMessage(textutils));
        params.put("jfpTextutils", textutils);
        return descriptor.getHtml("viewchangeset", params);
    }

    /** @return the commit message as HTML, the keys of the changeset's reviews linked to them */
    private String renderMessage(JiraFisheyeEscapeTools textutils)
    {
        // LinkedHashSet keeps each project key once, in the order the reviews give them, e.g.
        // three reviews in two projects give two keys; null reviews leave the set empty.
        final Set<String> reviewProjects = new LinkedHashSet<String>();
        if (reviews != null)
        {
            for (Review review : reviews)
            {
                reviewProjects.add(review.getCruProjectKey());
            }
        }
        final String baseUrl = textutils.withSlash(changeset.getUrl());
        // Keys are linked in WIKI form first and the whole text is then rendered, so the links
        // become part of the rendered output.
        if (wikiRendererBean != null)
        {
            return wikiRendererBean.render(CrucibleRenderer.linkCrucibleKeys(changeset.getMsg(), reviewProjects, baseUrl, CrucibleRenderer.WIKI));
        }
        // The message is HTML-encoded before keys are linked, so the link markup added afterwards
        // is not escaped.
        return CrucibleRenderer.linkCrucibleKeys(textutils.htmlEncode(changeset.getMsg()), reviewProjects, baseUrl, CrucibleRenderer.HTML);
    }

    @Override
    protected void populateVelocityParams(Map params)
    {
    }

    @Override
    public Date getTimePerformed()
    {
        // The entry's time is the changeset's own date; the review-form and review entries give
        // null instead.
        return changeset.getDate();
    }
}
