/*
 * Builds a project's Reviews tab. showPanel in the base class checks the licence first, and only
 * then calls isShowPanel, which needs both Crucible enabled for the project and a yes from
 * ShowPanelHelper. getHtml fetches the project's reviews once, within the configured day window,
 * and feeds that one ReviewList to the error count, the error beans and the listing. The listing
 * is either flat or grouped per issue by groupOpenReviewsByIssue. Everything goes into a fresh
 * parameter map for the "viewprojectreviews" template.
 */
package com.atlassian.jirafisheyeplugin.web.projecttabpanel.crucible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewList;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.util.JiraFisheyeEscapeTools;
import com.atlassian.jirafisheyeplugin.web.ShowPanelHelper;
import com.atlassian.jirafisheyeplugin.web.errorbeans.ErrorBeanUtils;
import com.atlassian.jirafisheyeplugin.web.projecttabpanel.AbstractFishEyeProjectTabPanel;
import com.atlassian.jirafisheyeplugin.web.renderer.WikiRendererBeanFactory;
import com.atlassian.plugin.webresource.WebResourceManager;

/**
 * A project's Reviews tab: the project's recent Crucible reviews ("reviews" mode), or its open
 * reviews grouped by the issues they name ("byissue" mode).
 */
public class CrucibleProjectTabPanel extends AbstractFishEyeProjectTabPanel
{
    /**
     * Compared with equals against the request's mode. Any other value, including null when the
     * parameter is absent, gives the flat list.
     */
    static final String MODE_BY_ISSUE = "byissue";

    private final FishEyeManager fishEyeManager;
    private final ReviewManager reviewManager;
    private final IssueManager issueManager;
    private final WikiRendererBeanFactory wikiRendererBeanFactory;
    private final FishEyeConfig fishEyeConfig;
    private final ShowPanelHelper showPanelHelper;
    private final ErrorBeanUtils errorBeanUtils;

    public CrucibleProjectTabPanel(FishEyeManager fishEyeManager, ReviewManager reviewManager, IssueManager issueManager,
            JiraAuthenticationContext authenticationContext, WikiRendererBeanFactory wikiRendererBeanFactory, FishEyeConfig fishEyeConfig,
            WebResourceManager webResourceManager, ShowPanelHelper showPanelHelper, VelocityRequestContextFactory velocityRequestContextFactory,
            ErrorBeanUtils errorBeanUtils, SoftwareLicenseVerifier softwareLicenseVerifier)
    {
        super(authenticationContext, velocityRequestContextFactory, softwareLicenseVerifier, webResourceManager);
        this.fishEyeManager = fishEyeManager;
        this.reviewManager = reviewManager;
        this.issueManager = issueManager;
        this.wikiRendererBeanFactory = wikiRendererBeanFactory;
        this.fishEyeConfig = fishEyeConfig;
        this.showPanelHelper = showPanelHelper;
        this.errorBeanUtils = errorBeanUtils;
    }

    @Override
    protected String selectedTabKey()
    {
        // Must match the module key, because projectTabPanelURI in the base class puts this value
        // in the selectedTab parameter.
        return "com.atlassian.jirafisheyeplugin:crucible-projectpanel";
    }

    @Override
    protected boolean isShowPanel(BrowseContext context)
    {
        final Project project = context.getProject();
        // The && short-circuits: when Crucible is off for the project, neither hasValidConfig nor
        // showProjectPanel is called.
        return fishEyeManager.isCrucibleEnabled(project) && showPanelHelper.showProjectPanel(context, project, fishEyeManager, project.getKey(),
                fishEyeManager.hasValidConfig(), ShowPanelHelper.PageType.PROJECT_TAB_CRU);
    }

    @Override
    public String getHtml(BrowseContext context)
    {
        final Project project = context.getProject();
        final String mode = getMode();
        // One value drives both the review search and the "maxdays" text handed to the template,
        // so the page states the window actually searched.
        final int maxDays = fishEyeConfig.getMaxCruDaysSearch();
        final Map<String, Object> params = new HashMap<String, Object>();
        if (fishEyeConfig.isWikiRenderingEnabled())
        {
            params.put("wikiRenderer", wikiRendererBeanFactory.constructBean(project));
        }
        // A single fetch, so the error count, the error beans and the listed reviews all describe
        // the same result.
        final ReviewList reviews = reviewManager.getReviewsForProject(project, maxDays);
        params.put("fisheyeurl", resolveCrucibleBaseUrl(project));
        params.put("project", project);
        // Always set, even to 0, whereas "errors" below is only put when there is at least one
        // error. The template sees no "errors" key after a clean fetch.
        params.put("ignoredServerCount", reviews.getErrors().size());
        params.put("maxdays", String.valueOf(maxDays));
        params.put("mode", mode);
        params.put("jfpTextutils", new JiraFisheyeEscapeTools());
        if (!reviews.getErrors().isEmpty())
        {
            params.put("errors", errorBeanUtils.createErrorBeans(reviews.getErrors()));
        }
        if (MODE_BY_ISSUE.equals(mode))
        {
            params.put("reviewlists", groupOpenReviewsByIssue(reviews.getReviews()));
        }
        else
        {
            params.put("reviews", reviews.getReviews());
        }
        return descriptor.getHtml("viewprojectreviews", params);
    }

    /**
     * @return for each issue that the reviews name (in their title, description or Perforce jobs),
     *         its open reviews; issues with none are left out
     */
    private List<IssueReviewList> groupOpenReviewsByIssue(List<Review> reviews)
    {
        // LinkedHashMap keeps issues in the order they are first named across the reviews. It also
        // keeps each issue's lookup for later reviews naming the same key.
        final Map<String, IssueReviewList> byIssue = new LinkedHashMap<String, IssueReviewList>();
        for (Review review : reviews)
        {
            // The set drops repeats, so a review naming ABC-1 in its title and ABC-1 and ABC-2 in
            // its description gives {ABC-1, ABC-2}. The review is then added once to each of those
            // issues.
            final Set<String> keys = new LinkedHashSet<String>(getIssueKeysFromString(review.getTitle()));
            keys.addAll(getIssueKeysFromString(review.getDescription()));
            // Perforce job ids are added as keys directly, without being parsed as text.
            if (review.getP4JobIds() != null)
            {
                keys.addAll(review.getP4JobIds());
            }
            for (String key : keys)
            {
                IssueReviewList issueReviews = byIssue.get(key);
                if (issueReviews == null)
                {
                    final Issue issue = issueManager.getIssueObject(key);
                    // An unknown key is skipped and not remembered, so a later review naming it
                    // triggers another lookup.
                    if (issue == null)
                    {
                        continue;
                    }
                    // The entry is created even when this review is closed, so an issue can end up
                    // with an empty list; the loop below drops those.
                    issueReviews = new IssueReviewList(issue);
                    byIssue.put(key, issueReviews);
                }
                // Closed reviews still register the issue in the map but are not listed under it.
                if (review.isOpen())
                {
                    issueReviews.add(review);
                }
            }
        }
        final List<IssueReviewList> grouped = new ArrayList<IssueReviewList>();
        for (IssueReviewList issueReviews : byIssue.values())
        {
            // Keeps only issues with at least one open review. Order follows the map, that is,
            // first mention.
            if (!issueReviews.isEmpty())
            {
                grouped.add(issueReviews);
            }
        }
        return grouped;
    }

    /** @return the URL of the Crucible instances of the project's repositories */
    protected String resolveCrucibleBaseUrl(Project project)
    {
        // Only repositories whose instance reports Crucible are passed on, so FishEye-only
        // instances do not affect the base URL.
        final List<FishEyeRepository> crucibleRepositories = new ArrayList<FishEyeRepository>();
        for (FishEyeRepository repository : fishEyeManager.getRepositoriesForProject(project.getKey()))
        {
            if (repository.getInstance().isCru())
            {
                crucibleRepositories.add(repository);
            }
        }
        return fishEyeManager.resolveFishEyeBaseUrl(crucibleRepositories);
    }

    /**
     * The open reviews of one issue, with what the tab shows of the issue.
     */
    public static class IssueReviewList extends ArrayList<Review>
    {
        /**
         * These values are read once in the constructor, and the getters return those captured
         * values. As an ArrayList subclass, equals and hashCode compare only the listed reviews,
         * not the issue.
         */
        private final Issue issue;
        private final IssueType issueType;
        private final String key;
        private final String summary;
        private final Priority priority;

        public IssueReviewList(Issue issue)
        {
            this.issue = issue;
            this.issueType = issue.getIssueTypeObject();
            this.key = issue.getKey();
            this.summary = issue.getSummary();
            this.priority = issue.getPriorityObject();
        }

        public Issue getIssue()
        {
            return issue;
        }

        public IssueType getIssueType()
        {
            return issueType;
        }

        public String getKey()
        {
            return key;
        }

        public String getSummary()
        {
            return summary;
        }

        public Priority getPriority()
        {
            return priority;
        }
    }
}
