/*
 * Builds an issue's Source tab. isShowPanel passes the shared helper a no-summary flag drawn from
 * both the FishEye and Stash configuration. createActions fetches Stash commits and loads FishEye
 * changesets, filters them by browse permission, and may append those found under former keys.
 * Entries then come in a fixed order: repository errors, the create-review form when all
 * changesets share one Crucible URL, each changeset with its reviews, the Stash commits, and a
 * link to summarised changesets. A changeset load failure yields only a message.
 */
package com.atlassian.jirafisheyeplugin.web.issuetabpanel.fisheye;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.config.crucible.CrucibleProjectStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ChangeSetManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ChangeSets;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Changeset;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.domain.jira.IssueHelper;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.stash.Commit;
import com.atlassian.jirafisheyeplugin.stash.StashCommitService;
import com.atlassian.jirafisheyeplugin.web.ShowPanelHelper;
import com.atlassian.jirafisheyeplugin.web.errorbeans.ErrorBeanUtils;
import com.atlassian.jirafisheyeplugin.web.issuetabpanel.AbstractFishEyeIssueTabPanel;
import com.atlassian.jirafisheyeplugin.web.renderer.WikiRendererBean;
import com.atlassian.jirafisheyeplugin.web.renderer.WikiRendererBeanFactory;
import com.atlassian.plugin.webresource.WebResourceManager;

/**
 * An issue's Source tab: the changesets that name the issue (or one of its former keys), each with
 * its reviews, a form to create a review of them, the Stash commits that name the issue, a link to
 * the changesets only summarised, and the errors of the repositories that could not be asked.
 */
public class FishEyeIssueTabPanel extends AbstractFishEyeIssueTabPanel
{
    private final FishEyeManager fishEyeManager;
    private final ChangeSetManager changeSetManager;
    private final ReviewManager reviewManager;
    private final IssueHelper issueHelper;
    private final WikiRendererBeanFactory wikiRendererBeanFactory;
    private final FishEyeInstanceStore fishEyeInstanceStore;
    private final FishEyeConfig fishEyeConfig;
    private final CrucibleProjectStore crucibleProjectStore;
    private final WebResourceManager webResourceManager;
    private final ShowPanelHelper showPanelHelper;
    private final VelocityRequestContextFactory velocityRequestContextFactory;
    private final ErrorBeanUtils errorBeanUtils;
    private final StashCommitService stashCommitService;

    public FishEyeIssueTabPanel(FishEyeManager fishEyeManager, ChangeSetManager changeSetManager, ReviewManager reviewManager,
            JiraAuthenticationContext authenticationContext, IssueHelper issueHelper, WikiRendererBeanFactory wikiRendererBeanFactory,
            FishEyeInstanceStore fishEyeInstanceStore, FishEyeConfig fishEyeConfig, CrucibleProjectStore crucibleProjectStore,
            WebResourceManager webResourceManager, ShowPanelHelper showPanelHelper, VelocityRequestContextFactory velocityRequestContextFactory,
            ErrorBeanUtils errorBeanUtils, StashCommitService stashCommitService, SoftwareLicenseVerifier softwareLicenseVerifier)
    {
        super(authenticationContext, softwareLicenseVerifier);
        this.fishEyeManager = fishEyeManager;
        this.changeSetManager = changeSetManager;
        this.reviewManager = reviewManager;
        this.issueHelper = issueHelper;
        this.wikiRendererBeanFactory = wikiRendererBeanFactory;
        this.fishEyeInstanceStore = fishEyeInstanceStore;
        this.fishEyeConfig = fishEyeConfig;
        this.crucibleProjectStore = crucibleProjectStore;
        this.webResourceManager = webResourceManager;
        this.showPanelHelper = showPanelHelper;
        this.velocityRequestContextFactory = velocityRequestContextFactory;
        this.errorBeanUtils = errorBeanUtils;
        this.stashCommitService = stashCommitService;
    }

    @Override
    protected boolean isShowPanel(Issue issue, Project project, ApplicationUser user)
    {
        final String projectKey = project.getKey();
        // With a valid FishEye configuration, either FishEye or Stash reporting no summary sets
        // the flag; otherwise only a configured Stash with no summary does, e.g. an invalid
        // FishEye configuration and an unconfigured Stash give false.
        final boolean noSummary = fishEyeManager.hasValidConfig()
                ? fishEyeManager.hasNoSummary() || stashCommitService.hasNoSummary()
                : stashCommitService.isConfigured() && stashCommitService.hasNoSummary();
        return showPanelHelper.showIssuePanel(issue, user, fishEyeManager, fishEyeConfig, projectKey, noSummary,
                ShowPanelHelper.PageType.ISSUE_TAB_FE);
    }

    @Override
    public List<IssueAction> getActions(GetActionsRequest request)
    {
        return createActions(request.issue(), request.remoteUser(), request.isAsynchronous());
    }

    List<IssueAction> createActions(Issue issue, ApplicationUser user, boolean asynchronous)
    {
        final List<IssueAction> stashActions = new ArrayList<IssueAction>();
        // Stash commits are fetched before the changeset lookup but added late, after the
        // changesets; if that lookup fails they are not shown.
        for (Commit commit : stashCommitService.findCommits(issue).getCommits())
        {
            stashActions.add(new ViewStashCommitAction(descriptor, commit));
        }
        final List<IssueAction> actions = new ArrayList<IssueAction>();
        final ChangeSets changesets;
        try
        {
            changesets = changeSetManager.getChangesetsForIssue(issue);
        }
        catch (IllegalStateException e)
        {
            // The message holds the exception's toString, its class name and message, not a
            // translated text.
            actions.add(getGenericMessageAction("FishEyeIssueTabPanel failed to load: " + e));
            return actions;
        }
        // Runs on the current key's changesets only; those that addOldChangesets adds afterwards
        // do not pass through it.
        fishEyeManager.filterByBrowseIssuePermission(changesets.getChangesets(), user);
        if (fishEyeConfig.isSearchForMovedIssues())
        {
            // Former keys are searched only when the configuration asks for it; their changesets
            // go after the current key's, each once.
            addOldChangesets(issue, changesets);
        }

        if (!changesets.getErrors().isEmpty())
        {
            // Only the main lookup's errors are shown; errors of the former-key lookups are not
            // merged in.
            actions.add(ViewRepositoryErrorsAction.forIssue(descriptor, errorBeanUtils, changesets.getErrors(), velocityRequestContextFactory, issue));
        }
        final List<Changeset> shown = changesets.getChangesets();
        // With no changesets the tab shows the error entry and the Stash commits; the no-commits
        // message appears only when both are absent.
        if (shown.isEmpty())
        {
            actions.addAll(stashActions);
            if (actions.isEmpty())
            {
                actions.add(getGenericMessageAction(getText("fisheye.issue.tab.no.commits")));
            }
            return actions;
        }

        // Built once for all changeset entries; null makes ViewChangeSetAction HTML-encode each
        // message instead of wiki-rendering it.
        final WikiRendererBean wikiRendererBean = fishEyeConfig.isWikiRenderingEnabled() ? wikiRendererBeanFactory.constructBean(issue) : null;
        if (isAllChangesetsFromSameCrucibleInstance(shown))
        {
            // The first changeset stands for all, since the check above ensured they share one
            // URL.
            final FishEyeInstance instance = inferFishEyeInstance(shown.get(0));
            // Without a project store there is no default Crucible project, and a null project
            // lets the user choose.
            final String crucibleProject = crucibleProjectStore == null ? null
                    : crucibleProjectStore.getDefaultCrucibleProjectKey(issue.getProjectObject().getKey(), instance);
            // The form gets its own copy of the list, so later changes to the changesets' list do
            // not alter it.
            actions.add(new CreateReviewForIssueChangesetsAction(descriptor, new ArrayList<Changeset>(shown), issue, instance, crucibleProject));
        }
        for (Changeset changeset : shown)
        {
            // One review lookup per changeset, made only where Crucible integration is on; null
            // otherwise tells ViewChangeSetAction there is no Crucible.
            final List<Review> reviews = changeset.isCrucibleIntegrationEnabled()
                    ? reviewManager.getReviewsForChangeset(issue.getProjectObject().getKey(), changeset.getCsid(), changeset.getRep())
                    : null;
            actions.add(new ViewChangeSetAction(descriptor, changeset, reviews, wikiRendererBean));
        }
        actions.addAll(stashActions);
        if (!changesets.getSummarisedChangesets().isEmpty())
        {
            // The link's text key is given the configured maximum of changesets shown in full.
            actions.add(new ViewChangeSetsSummaryAction(descriptor, changesets.getSummarisedChangesets(),
                    "fisheye.issue.tab.more.related.changesets", fishEyeConfig.getMaxIssueChangeSets()));
        }
        return actions;
    }

    /**
     * Adds the changesets that name one of the issue's former keys (from before it was moved), each
     * once, after those already found.
     */
    protected void addOldChangesets(Issue issue, ChangeSets changesets)
    {
        for (String oldKey : issueHelper.getOldIssueKeys(issue.getId()))
        {
            // The project is the part of the old key before its first hyphen, e.g. ABC-12 gives
            // ABC; a key with no hyphen makes substring throw.
            final ChangeSets oldChangesets = changeSetManager.getChangesetsForIssue(oldKey, oldKey.substring(0, oldKey.indexOf('-')));
            for (Changeset changeset : oldChangesets.getChangesets())
            {
                // contains uses Changeset's equals, and changesets added from earlier former keys
                // also count as already present.
                if (!changesets.getChangesets().contains(changeset))
                {
                    changesets.getChangesets().add(changeset);
                }
            }
        }
    }

    /** @return whether the changesets are all on one instance, and that instance runs Crucible */
    boolean isAllChangesetsFromSameCrucibleInstance(Collection<Changeset> changesets)
    {
        String url = null;
        for (Changeset changeset : changesets)
        {
            // Returns false at the first changeset without Crucible integration or whose URL
            // differs from the one before it. URLs must match as exact strings, so a trailing
            // slash makes two URLs differ. An empty collection gives true, but createActions calls
            // this only with at least one changeset.
            if (!changeset.isCrucibleIntegrationEnabled() || (url != null && !url.equals(changeset.getUrl())))
            {
                return false;
            }
            url = changeset.getUrl();
        }
        return true;
    }

    /** @return the instance the changeset lives on, or the default instance if none has its URL */
    FishEyeInstance inferFishEyeInstance(Changeset changeset)
    {
        final FishEyeInstance instance = fishEyeInstanceStore.getFishEyeInstanceByUrl(changeset.getUrl());
        // When no stored instance has exactly this URL, the default instance is used instead of
        // the changeset's own.
        return instance != null ? instance : fishEyeInstanceStore.getDefaultFishEyeInstance();
    }

}
