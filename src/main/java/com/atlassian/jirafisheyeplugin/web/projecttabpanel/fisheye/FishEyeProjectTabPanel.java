/*
 * Builds a project's Source tab. getHtml looks up the project's repositories and recent
 * changesets. A single repository supplies its name and instance URL; otherwise a resolved common
 * URL is used and no repository name. It fills the template parameters and collects reviews for
 * each changeset with Crucible integration. In "all" or "statistics" mode it calls the chart
 * helpers, which add their entries to the same map through putAll. The permission filter is called
 * before the review loop and the charts, so both see the changesets as they stand after that call.
 */
package com.atlassian.jirafisheyeplugin.web.projecttabpanel.fisheye;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.RepositoryPathStore;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ChangeSetManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ChangeSets;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Changeset;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.util.JiraFisheyeEscapeTools;
import com.atlassian.jirafisheyeplugin.web.ShowPanelHelper;
import com.atlassian.jirafisheyeplugin.web.charts.FishEyeChartManager;
import com.atlassian.jirafisheyeplugin.web.errorbeans.ErrorBeanUtils;
import com.atlassian.jirafisheyeplugin.web.projecttabpanel.AbstractFishEyeProjectTabPanel;
import com.atlassian.jirafisheyeplugin.web.renderer.WikiRendererBeanFactory;
import com.atlassian.plugin.webresource.WebResourceManager;

import org.jfree.chart.urls.PieURLGenerator;

/**
 * A project's Source tab: its recent changesets with their reviews ("changesets" mode), their
 * statistics as charts ("statistics" mode), or both ("all" mode).
 */
public class FishEyeProjectTabPanel extends AbstractFishEyeProjectTabPanel
{
    /** A pie keeps at least this many sections, however small. */
    static final int MIN_PIE_SECTIONS = 1;

    /**
     * Only injected collaborators are kept. Per-request data lives in locals and in the params map
     * built by getHtml.
     */
    private final FishEyeManager fishEyeManager;
    private final ChangeSetManager changeSetManager;
    private final ReviewManager reviewManager;
    private final FishEyeChartManager chartManager;
    private final ApplicationProperties applicationProperties;
    private final WikiRendererBeanFactory wikiRendererBeanFactory;
    private final RepositoryPathStore repositoryPathStore;
    private final FishEyeConfig fishEyeConfig;
    private final ShowPanelHelper showPanelHelper;
    private final ErrorBeanUtils errorBeanUtils;

    public FishEyeProjectTabPanel(FishEyeManager fishEyeManager, ChangeSetManager changeSetManager, ReviewManager reviewManager,
            FishEyeChartManager chartManager, ApplicationProperties applicationProperties, JiraAuthenticationContext authenticationContext,
            WikiRendererBeanFactory wikiRendererBeanFactory, RepositoryPathStore repositoryPathStore, FishEyeConfig fishEyeConfig,
            WebResourceManager webResourceManager, ShowPanelHelper showPanelHelper, VelocityRequestContextFactory velocityRequestContextFactory,
            ErrorBeanUtils errorBeanUtils, SoftwareLicenseVerifier softwareLicenseVerifier)
    {
        super(authenticationContext, velocityRequestContextFactory, softwareLicenseVerifier, webResourceManager);
        this.fishEyeManager = fishEyeManager;
        this.changeSetManager = changeSetManager;
        this.reviewManager = reviewManager;
        this.chartManager = chartManager;
        this.applicationProperties = applicationProperties;
        this.wikiRendererBeanFactory = wikiRendererBeanFactory;
        this.repositoryPathStore = repositoryPathStore;
        this.fishEyeConfig = fishEyeConfig;
        this.showPanelHelper = showPanelHelper;
        this.errorBeanUtils = errorBeanUtils;
    }

    @Override
    protected String selectedTabKey()
    {
        // Must match the module key, because the base class puts it in the selectedTab parameter
        // of the tab's URI.
        return "com.atlassian.jirafisheyeplugin:fisheye-projectpanel";
    }

    @Override
    protected boolean isShowPanel(BrowseContext context)
    {
        final Project project = context.getProject();
        // The licence check in the base class has already passed when this runs.
        return showPanelHelper.showProjectPanel(context, project, fishEyeManager, project.getKey(), fishEyeManager.hasValidConfig(),
                ShowPanelHelper.PageType.PROJECT_TAB_FE);
    }

    @Override
    public String getHtml(BrowseContext context)
    {
        final Project project = context.getProject();
        final String projectKey = project.getKey();
        final String mode = getMode();
        final Collection<FishEyeRepository> repositories = fishEyeManager.getRepositoriesForProject(projectKey);
        String singleRepositoryName = null;
        final String fisheyeUrl;
        // With exactly one repository its name goes to "rep" and into the author pie links. With
        // none or several, the name stays null and author sections get no link.
        if (repositories.size() == 1)
        {
            final FishEyeRepository repository = repositories.iterator().next();
            singleRepositoryName = repository.getName();
            fisheyeUrl = repository.getInstance().getUrl();
        }
        else
        {
            fisheyeUrl = fishEyeManager.resolveFishEyeBaseUrl(repositories);
        }
        final ChangeSets changesets = changeSetManager.getChangesetsForProject(project);

        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("project", project);
        // Always set, even to 0. "errors" below appears only when at least one server failed.
        params.put("ignoredServerCount", changesets.getErrors().size());
        params.put("mode", mode);
        params.put("fisheyeurl", fisheyeUrl);
        params.put("maxcs", fishEyeConfig.getMaxProjectChangesets());
        params.put("maxdays", fishEyeConfig.getMaxDaysPrevious());
        params.put("rep", singleRepositoryName);
        if (fishEyeConfig.isWikiRenderingEnabled())
        {
            params.put("wikiRenderer", wikiRendererBeanFactory.constructBean(project));
        }
        if (repositoryPathStore.hasRepositoryPath(projectKey))
        {
            params.put("repositorypath", repositoryPathStore.getRepositoryPath(projectKey));
        }
        if (!changesets.getErrors().isEmpty())
        {
            params.put("errors", errorBeanUtils.createErrorBeans(changesets.getErrors()));
        }
        // Passed as the string "true" or "false", not as a boolean.
        params.put("isCru", String.valueOf(fishEyeManager.isCrucibleEnabled(project)));
        // filterByBrowseIssuePermission runs here, before the review lookups and charts read the
        // same changesets. Its result reaches the template as a string.
        params.put("hiddenissues", String.valueOf(fishEyeManager.filterByBrowseIssuePermission(changesets.getChangesets(), context.getUser())));
        params.put("changesets", changesets);
        final Map<String, Object> reviews = new HashMap<String, Object>();
        for (Changeset changeset : changesets.getChangesets())
        {
            if (changeset.isCrucibleIntegrationEnabled())
            {
                // Keyed by repository and changeset id, so repository core with changeset 1234 is
                // found under "core:1234". Changesets without Crucible integration get no entry.
                reviews.put(changeset.getRep() + ":" + changeset.getCsid(),
                        reviewManager.getReviewsForChangeset(projectKey, changeset.getCsid(), changeset.getRep()));
            }
        }
        params.put("revmap", reviews);
        params.put("jfpTextutils", new JiraFisheyeEscapeTools());

        // The literal comes first, so a null mode skips the charts instead of throwing.
        if ("all".equals(mode) || "statistics".equals(mode))
        {
            try
            {
                // The history chart is built even with no changesets, from empty day maps.
                createHistoricalChangesetCharts(project, changesets, params, singleRepositoryName, fisheyeUrl);
            }
            catch (IOException e)
            {
                // getHtml cannot throw a checked exception, so the failure is rethrown unchecked
                // with the project key in its message.
                throw new UncheckedIOException("Cannot write the history chart of " + projectKey, e);
            }
            if (changesets.getChangesets().isEmpty())
            {
                // With no changesets, the template gets this flag and no pie is generated.
                params.put("nopiedata", "true");
            }
            else
            {
                createDisplayedChangesetCharts(changesets, params, singleRepositoryName, fisheyeUrl, projectKey);
            }
        }
        return descriptor.getHtml("viewprojectcslist", params);
    }

    /**
     * Adds the chart of the changesets and revisions of each day ("history").
     */
    protected void createHistoricalChangesetCharts(Project project, ChangeSets changesets, Map params, String singleRepositoryName,
            String fisheyeUrl) throws IOException
    {
        // TreeMap orders the days. "yyyy-MM-dd" strings sort as text in calendar order, so the
        // series runs from the earliest day to the latest.
        final Map<String, Integer> changesetsByDay = new TreeMap<String, Integer>();
        final Map<String, Integer> revisionsByDay = new TreeMap<String, Integer>();
        // A local formatter, because SimpleDateFormat is not thread-safe. It uses the JVM's
        // default time zone, which decides where one day ends.
        final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (Changeset changeset : changesets.getChangesets())
        {
            // Undated changesets are left out of the history but still counted in the pies.
            if (changeset.getDate() != null)
            {
                final String date = day.format(changeset.getDate());
                // For example, two changesets on one day with 3 and 2 revisions give 2 changesets
                // and 5 revisions for that day.
                changesetsByDay.merge(date, 1, Integer::sum);
                revisionsByDay.merge(date, revisionCount(changeset), Integer::sum);
            }
        }
        // The data maps and their translated labels are parallel arrays, so the order must match:
        // changesets first, revisions second.
        params.putAll(chartManager.generateHistoryChart(new Map[] {changesetsByDay, revisionsByDay},
                new String[] {getText("fisheye.project.tab.changesets"), getText("fisheye.project.tab.revisions")}, "history"));
    }

    /**
     * Adds the pies of the changesets shown: revisions and changesets by author ("arev", "acs") and
     * by the issue their comment names ("irev", "ics"). A section links to the author's commits or
     * to the issue.
     */
    protected void createDisplayedChangesetCharts(ChangeSets changesets, Map params, String singleRepositoryName, String fisheyeUrl,
            String projectKey)
    {
        // Issue pie sections link under Jira's own base URL, not the FishEye URL.
        final String baseUrl = applicationProperties.getString("jira.baseurl");
        // Insertion order keeps authors and issues in the order their first changeset appears.
        final Map<String, Integer> authorRevisions = new LinkedHashMap<String, Integer>();
        final Map<String, Integer> authorChangesets = new LinkedHashMap<String, Integer>();
        final Map<String, Integer> issueRevisions = new LinkedHashMap<String, Integer>();
        final Map<String, Integer> issueChangesets = new LinkedHashMap<String, Integer>();
        for (Changeset changeset : changesets.getChangesets())
        {
            authorRevisions.merge(changeset.getAuthor(), revisionCount(changeset), Integer::sum);
            authorChangesets.merge(changeset.getAuthor(), 1, Integer::sum);
            // A changeset naming two issues counts fully toward each of them. For example, a
            // message naming ABC-1 and ABC-2 with 4 revisions adds 4 revisions and 1 changeset to
            // both. A message naming none touches neither issue pie.
            for (Object key : getIssueKeysFromString(changeset.getMsg()))
            {
                // The cast is needed because getIssueKeysFromString returns a raw List.
                issueRevisions.merge((String) key, revisionCount(changeset), Integer::sum);
                issueChangesets.merge((String) key, 1, Integer::sum);
            }
        }
        final JiraFisheyeEscapeTools textutils = new JiraFisheyeEscapeTools();
        // Returns no link when there is no single repository. Otherwise the link is the FishEye
        // URL passed through withSlash, then "committer/", the repository name, "/" and the
        // author.
        final PieURLGenerator authorUrls = (dataset, key, pieIndex) -> singleRepositoryName == null ? null
                : textutils.withSlash(fisheyeUrl) + "committer/" + singleRepositoryName + "/" + key;
        final PieURLGenerator issueUrls = (dataset, key, pieIndex) -> textutils.withSlash(baseUrl) + "browse/" + key;
        // Both author pies share one link generator, and both issue pies share the other.
        params.putAll(chartManager.generatePieChart(authorRevisions, "arev", authorUrls, MIN_PIE_SECTIONS));
        params.putAll(chartManager.generatePieChart(authorChangesets, "acs", authorUrls, MIN_PIE_SECTIONS));
        params.putAll(chartManager.generatePieChart(issueRevisions, "irev", issueUrls, MIN_PIE_SECTIONS));
        params.putAll(chartManager.generatePieChart(issueChangesets, "ics", issueUrls, MIN_PIE_SECTIONS));
    }

    /**
     * Missing revisions count as 0, because Map.merge throws NullPointerException when given a
     * null value.
     */
    private static int revisionCount(Changeset changeset)
    {
        final List<?> revisions = changeset.getRevisions();
        return revisions == null ? 0 : revisions.size();
    }
}
