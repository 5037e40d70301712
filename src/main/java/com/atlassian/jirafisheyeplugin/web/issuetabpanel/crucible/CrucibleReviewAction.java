/*
 * Renders one review on the Reviews tab through the descriptor's viewreview template. The template
 * gets the review and an escaping helper. When wiki rendering is on and the review has a
 * description, it also gets that description rendered as wiki markup. getTimePerformed gives null,
 * so the entry carries no date, and the Reviews tab orders these entries by review number itself.
 */
package com.atlassian.jirafisheyeplugin.web.issuetabpanel.crucible;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.util.JiraFisheyeEscapeTools;
import com.atlassian.jirafisheyeplugin.web.renderer.WikiRendererBean;

/**
 * One review on an issue's Reviews tab.
 */
public class CrucibleReviewAction extends AbstractIssueAction
{
    private final Review review;
    private final FishEyeConfig fishEyeConfig;
    private final WikiRendererBean wikiRendererBean;

    public CrucibleReviewAction(Review review, IssueTabPanelModuleDescriptor descriptor, FishEyeConfig fishEyeConfig,
            WikiRendererBean wikiRendererBean)
    {
        super(descriptor);
        this.review = review;
        this.fishEyeConfig = fishEyeConfig;
        this.wikiRendererBean = wikiRendererBean;
    }

    /**
     * Read by ReviewActionComparator to sort entries by the number in the review's id.
     */
    public Review getReview()
    {
        return review;
    }

    @Override
    public String getHtml()
    {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("review", review);
        params.put("jfpTextutils", new JiraFisheyeEscapeTools());
        // Without this key the template gets no rendered description; the null check keeps markUp
        // from being given null.
        if (fishEyeConfig.isWikiRenderingEnabled() && review.getDescription() != null)
        {
            params.put("description", markUp(review.getDescription()));
        }
        return descriptor.getHtml("viewreview", params);
    }

    /** @return the text rendered as wiki markup */
    protected String markUp(String text)
    {
        return wikiRendererBean.render(text);
    }

    @Override
    protected void populateVelocityParams(Map params)
    {
    }

    @Override
    public Date getTimePerformed()
    {
        return null;
    }
}
