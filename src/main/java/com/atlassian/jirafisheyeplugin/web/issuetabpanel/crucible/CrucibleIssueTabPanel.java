/*
 * Builds an issue's Reviews tab. isShowPanel combines the shared show-panel helper with the
 * project's Crucible switch. getActions asks the review manager for the issue's reviews and
 * appends those found under the issue's former keys. It then emits an errors entry if any server
 * failed, followed by either a no-reviews message or one entry per review, sorted by review
 * number. A load failure replaces the whole tab with its message.
 */
package com.atlassian.jirafisheyeplugin.web.issuetabpanel.crucible;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewList;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.domain.jira.IssueHelper;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.web.ShowPanelHelper;
import com.atlassian.jirafisheyeplugin.web.errorbeans.ErrorBeanUtils;
import com.atlassian.jirafisheyeplugin.web.issuetabpanel.AbstractFishEyeIssueTabPanel;
import com.atlassian.jirafisheyeplugin.web.issuetabpanel.fisheye.ViewRepositoryErrorsAction;
import com.atlassian.jirafisheyeplugin.web.renderer.WikiRendererBean;
import com.atlassian.jirafisheyeplugin.web.renderer.WikiRendererBeanFactory;
import com.atlassian.plugin.webresource.WebResourceManager;

/**
 * An issue's Reviews tab: the Crucible reviews that name the issue (or one of its former keys),
 * sorted by number, after the errors of the servers that could not be asked.
 */
public class CrucibleIssueTabPanel extends AbstractFishEyeIssueTabPanel
{
    private final FishEyeManager fishEyeManager;
    private final ReviewManager reviewManager;
    private final IssueHelper issueHelper;
    private final WikiRendererBeanFactory wikiRendererBeanFactory;
    private final FishEyeConfig fishEyeConfig;
    private final WebResourceManager webResourceManager;
    private final ShowPanelHelper showPanelHelper;
    private final VelocityRequestContextFactory velocityRequestContextFactory;
    private final ErrorBeanUtils errorBeanUtils;

    public CrucibleIssueTabPanel(FishEyeManager fishEyeManager, ReviewManager reviewManager, JiraAuthenticationContext authenticationContext,
            IssueHelper issueHelper, WikiRendererBeanFactory wikiRendererBeanFactory, FishEyeConfig fishEyeConfig,
            WebResourceManager webResourceManager, ShowPanelHelper showPanelHelper, VelocityRequestContextFactory velocityRequestContextFactory,
            ErrorBeanUtils errorBeanUtils, SoftwareLicenseVerifier softwareLicenseVerifier)
    {
        super(authenticationContext, softwareLicenseVerifier);
        this.fishEyeManager = fishEyeManager;
        this.reviewManager = reviewManager;
        this.issueHelper = issueHelper;
        this.wikiRendererBeanFactory = wikiRendererBeanFactory;
        this.fishEyeConfig = fishEyeConfig;
        this.webResourceManager = webResourceManager;
        this.showPanelHelper = showPanelHelper;
        this.velocityRequestContextFactory = velocityRequestContextFactory;
        this.errorBeanUtils = errorBeanUtils;
    }

    @Override
    protected boolean isShowPanel(Issue issue, Project project, ApplicationUser user)
    {
        final String projectKey = project.getKey();
        final boolean crucibleEnabled = fishEyeManager.isCrucibleEnabled(project);
        final boolean validConfig = fishEyeManager.hasValidConfig();
        // The helper's no-summary flag is true only when the configuration is valid and the
        // manager reports no summary; an invalid configuration always passes false.
        final boolean validWithNoSummary = validConfig && fishEyeManager.hasNoSummary();
        // Crucible must also be enabled for the project; that flag is computed up front, so the
        // manager is asked even when the helper says no.
        return showPanelHelper.showIssuePanel(issue, user, fishEyeManager, fishEyeConfig, projectKey, validWithNoSummary,
                ShowPanelHelper.PageType.ISSUE_TAB_CRU) && crucibleEnabled;
    }

    @Override
    public List<IssueAction> getActions(GetActionsRequest request)
    {
        return createActions(request.issue(), request.remoteUser());
    }

    List<IssueAction> createActions(Issue issue, ApplicationUser user)
    {
        final ReviewList reviews;
        try
        {
            reviews = reviewManager.getReviewsForIssue(issue);
        }
        catch (IllegalStateException e)
        {
            // On an IllegalStateException the tab shows only the exception's message: former keys
            // are not searched and no error entry is added.
            final List<IssueAction> failure = new ArrayList<IssueAction>();
            failure.add(getGenericMessageAction(e.getMessage()));
            return failure;
        }
        // Former keys are searched after the main lookup, so reviews already found stay and are
        // not added twice; the additions go into the list that reviews.getReviews() returns.
        addOldReviews(issue, reviews);

        final List<IssueAction> actions = new ArrayList<IssueAction>();
        // Only the main lookup's errors are shown here; addOldReviews does not merge the errors of
        // the former-key lookups.
        if (!reviews.getErrors().isEmpty())
        {
            actions.add(ViewRepositoryErrorsAction.forIssue(descriptor, errorBeanUtils, reviews.getErrors(), velocityRequestContextFactory, issue));
        }
        if (reviews.getReviews().isEmpty())
        {
            actions.add(getGenericMessageAction(getText("crucible.issue.tab.no.reviews")));
            return actions;
        }
        // Built once and shared by every review entry; it is null when wiki rendering is off, and
        // CrucibleReviewAction then never calls it.
        final WikiRendererBean wikiRendererBean = fishEyeConfig.isWikiRenderingEnabled() ? wikiRendererBeanFactory.constructBean(issue) : null;
        final List<IssueAction> reviewActions = new ArrayList<IssueAction>();
        for (Review review : reviews.getReviews())
        {
            reviewActions.add(new CrucibleReviewAction(review, descriptor, fishEyeConfig, wikiRendererBean));
        }
        // Only the review entries are sorted, in their own list, so the error entry stays first;
        // reviews from former keys are mixed in by number rather than kept at the end.
        reviewActions.sort(new ReviewActionComparator());
        actions.addAll(reviewActions);
        return actions;
    }

    /**
     * Adds the reviews that name one of the issue's former keys (from before it was moved), each
     * once, after those already found.
     */
    void addOldReviews(Issue issue, ReviewList reviews)
    {
        for (String oldKey : issueHelper.getOldIssueKeys(issue.getId()))
        {
            // The project passed along is the part of the old key before its first hyphen, e.g.
            // ABC-12 gives ABC; a key without a hyphen makes indexOf return -1 and substring
            // throw.
            final ReviewList oldReviews = reviewManager.getReviewsForIssue(oldKey, oldKey.substring(0, oldKey.indexOf('-')));
            for (Review review : oldReviews.getReviews())
            {
                // contains relies on Review's equals, and it also checks against reviews just
                // added from an earlier former key.
                if (!reviews.getReviews().contains(review))
                {
                    reviews.getReviews().add(review);
                }
            }
        }
    }


    /**
     * Orders review entries by the number of their review key: CR-2 before CR-10.
     */
    public static class ReviewActionComparator implements Comparator<IssueAction>
    {
        public int compare(IssueAction first, IssueAction second)
        {
            return Long.compare(number(first), number(second));
        }

        private static long number(IssueAction action)
        {
            // Every entry sorted must be a CrucibleReviewAction, or the cast throws
            // ClassCastException. Only the digits after the last hyphen count, so CR-5 and ABC-3
            // sort as 5 and 3 whatever their prefix.
            final String id = ((CrucibleReviewAction) action).getReview().getId();
            // A suffix that is not a number makes parseLong throw NumberFormatException.
            return Long.parseLong(id.substring(id.lastIndexOf('-') + 1));
        }
    }
}
