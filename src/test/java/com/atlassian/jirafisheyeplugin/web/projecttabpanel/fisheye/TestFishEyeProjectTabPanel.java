/*
 * Tests the project tab panel that lists a project's version-control changesets, by driving a
 * subclass of it through a mix of Mockito mocks and jMock proxies. setUp builds the collaborators,
 * wires them into an anonymous TestableFishEyeProjectTabPanel whose text lookup returns keys
 * unchanged, calls init with a mocked module descriptor, and installs a mock servlet request in
 * the webwork ActionContext so each test can choose a display mode. The getHtml tests set one
 * jMock expectation per collaborator call, then require the descriptor's getHtml to receive the
 * template name and a parameter map equal to a hand-built expected map; the fixed HTML it returns
 * is what the test asserts. The showPanel tests clear the repository and instance expectations
 * from setUp, stub the config check and the ShowPanelHelper decision, and assert the boolean
 * result. tearDown removes the request from the ActionContext again.
 */
package com.atlassian.jirafisheyeplugin.web.projecttabpanel.fisheye;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.mock.servlet.MockHttpServletRequest;
import com.atlassian.jira.mock.servlet.MockHttpSession;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptorImpl;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.RepositoryPathStore;
import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ChangeSetManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ChangeSets;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Changeset;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Revision;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.util.JiraFisheyeEscapeTools;
import com.atlassian.jirafisheyeplugin.web.ShowPanelHelper;
import com.atlassian.jirafisheyeplugin.web.charts.FishEyeChartManager;
import com.atlassian.jirafisheyeplugin.web.errorbeans.ErrorBeanUtils;
import com.atlassian.jirafisheyeplugin.web.projecttabpanel.ProjectTabPanelTestUtils;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.urls.PieURLGenerator;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

import webwork.action.ActionContext;

/**
 * Inherits from AbstractFishEyePluginTest, which supplies the unqualified jMock helpers used below
 * (mock, once, atLeastOnce, eq, isA, returnValue) and whose setUp and tearDown are chained from
 * the overrides here.
 */
public class TestFishEyeProjectTabPanel extends AbstractFishEyePluginTest
{
    /**
     * Key the mocked project reports; it is also the prefix of the issue-key-like commit messages,
     * such as "TST-1", used in the chart test.
     */
    private static final String PROJECT_KEY = "TST";
    
    /**
     * Mockito mock filled in by initMocks; setUp stubs its repository lookup, Crucible flag and
     * config check, and individual tests restub the latter two.
     */
    @Mock
    private FishEyeManager fishEyeManager;
    
    /**
     * Each jMock pair keeps the Mock, which holds expectations and can be reset, next to its
     * proxy, which is what the panel receives as the collaborator.
     */
    private org.jmock.Mock mockChangeSetManager;
    private ChangeSetManager changeSetManager;
    
    private org.jmock.Mock mockReviewManager;
    private ReviewManager reviewManager;
    
    private org.jmock.Mock mockFishEyeConfig;
    private FishEyeConfig fishEyeConfig;
    
    private org.jmock.Mock mockRepositoryPathStore;
    private RepositoryPathStore repositoryPathStore;

    private org.jmock.Mock mockFishEyeChartManager;
    private FishEyeChartManager fishEyeChartManager;
    
    private org.jmock.Mock mockApplicationProperties;
    private ApplicationProperties applicationProperties;
    
    private org.jmock.Mock mockJiraAuthenticationContext;
    private JiraAuthenticationContext jiraAuthenticationContext;

    @Mock
    private BrowseContext browseContext;
    
    /**
     * Built in setUp, but the chart-mode tests replace it with a subclass that records chart
     * calls; every replacement calls init again so it uses the same descriptor mock.
     */
    private TestableFishEyeProjectTabPanel fisheyeProjectTabPanel;

    /**
     * Descriptor mock whose getHtml expectation carries the exact parameter map each getHtml test
     * checks.
     */
    private org.jmock.Mock mockProjectTabPanelModuleDescriptor;
    private ProjectTabPanelModuleDescriptor projectTabPanelModuleDescriptor;

    @Mock
    private Project project;
    
    /**
     * Backing map for the MockHttpSession wrapped by the request, fresh for each test.
     */
    private Map session;

    private org.jmock.Mock mockFishEyeRepository;
    private FishEyeRepository fishEyeRepository;

    private org.jmock.Mock mockFishEyeInstance;
    private FishEyeInstance fishEyeInstance;

    /**
     * Copied from PROJECT_KEY in setUp; stubs and expectations use either one, and both hold the
     * same string.
     */
    private String projectKey;

    /**
     * Assigned by each getHtml test so its repository name and csid can be reused in expectations
     * and in the expected map.
     */
    private Changeset changeset;

    private org.jmock.Mock mockReview;
    private Review review;
    
    private Calendar now;
    
    @Mock
    private WebResourceManager webResourceManager;
    
    @Mock
    private ShowPanelHelper showPanelHelper;

    private org.jmock.Mock mockVelocityRequestContextFactory;
    private VelocityRequestContextFactory velocityRequestContextFactory;
    
    @Mock
    private ErrorBeanUtils errorBeanUtils;
    
    @Mock
    private SoftwareLicenseVerifier softwareLicenseVerifier;

    /**
     * Request placed in the ActionContext; each getHtml test sets its "mode" parameter before
     * calling getHtml, and the expected map echoes that mode back.
     */
    private MockHttpServletRequest request;

    @Override
    protected void setUp() throws Exception
    {
        // The superclass setup runs first so its state is ready before any mock is built here.
        super.setUp();
        // Must run before the Mockito.when calls at the end of setUp, since the @Mock fields are
        // null until initMocks creates them.
        MockitoAnnotations.initMocks(this);
        mockReviewManager = new org.jmock.Mock(ReviewManager.class);
        reviewManager = (ReviewManager) mockReviewManager.proxy();

        mockChangeSetManager = new org.jmock.Mock(ChangeSetManager.class);
        changeSetManager = (ChangeSetManager) mockChangeSetManager.proxy();

        mockFishEyeConfig = new org.jmock.Mock(FishEyeConfig.class);
        fishEyeConfig = (FishEyeConfig) mockFishEyeConfig.proxy();

        mockRepositoryPathStore = new org.jmock.Mock(RepositoryPathStore.class);
        repositoryPathStore = (RepositoryPathStore) mockRepositoryPathStore.proxy();
        
        mockJiraAuthenticationContext = new org.jmock.Mock(JiraAuthenticationContext.class);
        jiraAuthenticationContext = (JiraAuthenticationContext) mockJiraAuthenticationContext.proxy();

        mockFishEyeChartManager = new org.jmock.Mock(FishEyeChartManager.class);
        fishEyeChartManager = (FishEyeChartManager) mockFishEyeChartManager.proxy();
        
        mockApplicationProperties = new org.jmock.Mock(ApplicationProperties.class);
        applicationProperties = (ApplicationProperties) mockApplicationProperties.proxy();

        // Created through the inherited mock helper from the concrete test descriptor class
        // declared at the bottom, not from the interface as the other jMock pairs are.
        mockProjectTabPanelModuleDescriptor = mock(TestProjectTabPanelModuleDescriptor.class);
        projectTabPanelModuleDescriptor = (ProjectTabPanelModuleDescriptor) mockProjectTabPanelModuleDescriptor.proxy();
        
        mockVelocityRequestContextFactory = new org.jmock.Mock(VelocityRequestContextFactory.class);
        velocityRequestContextFactory = (VelocityRequestContextFactory) mockVelocityRequestContextFactory.proxy();

        // Anonymous subclass: getText returns the key itself, so any localized text the panel
        // builds equals its key, and issue-key extraction is delegated to ProjectTabPanelTestUtils
        // instead of the panel's own implementation.
        fisheyeProjectTabPanel = new TestableFishEyeProjectTabPanel(fishEyeManager, changeSetManager, reviewManager, fishEyeChartManager, applicationProperties, jiraAuthenticationContext, repositoryPathStore, fishEyeConfig, webResourceManager, showPanelHelper, velocityRequestContextFactory, errorBeanUtils, softwareLicenseVerifier)
        {
            protected String getText(String key)
            {
                return key;
            }

            protected List getIssueKeysFromString(String comment)
            {
                return ProjectTabPanelTestUtils.getIssueKeysFromString(comment);
            }
        };
        
        // Hands the descriptor mock to the panel; without it, the descriptor getHtml expectation
        // that every getHtml test relies on could not be reached.
        fisheyeProjectTabPanel.init(projectTabPanelModuleDescriptor);

        projectKey = PROJECT_KEY;

        // The session map backs a MockHttpSession, and setRequest makes this request the current
        // one for code that reads request parameters through ActionContext until tearDown clears
        // it.
        session = Maps.newHashMap();
        request = new MockHttpServletRequest(new MockHttpSession(session));
        ActionContext.setRequest(request);

        mockFishEyeRepository = new org.jmock.Mock(FishEyeRepository.class);
        fishEyeRepository = (FishEyeRepository) mockFishEyeRepository.proxy();

        mockFishEyeInstance = new org.jmock.Mock(FishEyeInstance.class);
        fishEyeInstance = (FishEyeInstance) mockFishEyeInstance.proxy();
        // The instance URL may be read several times; its value "fakeFisheyeUrl" is what the
        // getHtml tests expect under "fisheyeurl".
        mockFishEyeInstance.expects(atLeastOnce()).method("getUrl").withNoArguments().will(returnValue("fakeFisheyeUrl"));
        // The repository's instance may be fetched only once; the showPanel and chart tests reset
        // this mock because they never make that call.
        mockFishEyeRepository.expects(once()).method("getInstance").withNoArguments().will(returnValue(fishEyeInstance));

        mockReview = new org.jmock.Mock(Review.class);
        review = (Review) mockReview.proxy();

        now = Calendar.getInstance();
        
        // The project has exactly one repository, so the getHtml tests expect "rep" to carry that
        // repository's name.
        Mockito.when(fishEyeManager.getRepositoriesForProject(Mockito.eq(projectKey))).thenReturn(Collections.singleton(fishEyeRepository));
        // Crucible counts as enabled for this project, which the getHtml tests see as "isCru" set
        // to the string "true".
        Mockito.when(fishEyeManager.isCrucibleEnabled(Mockito.eq(project))).thenReturn(true);
        // Default of a valid configuration; initShowPanelMockExpectations restubs it per showPanel
        // test.
        Mockito.when(fishEyeManager.hasValidConfig()).thenReturn(true);
        Mockito.when(browseContext.getProject()).thenReturn(project);
        Mockito.when(project.getKey()).thenReturn(projectKey);
        // Every user passes the license check by default; testShowPanelWhenNonSoftwareUser adds a
        // narrower stub for one specific user.
        Mockito.when(softwareLicenseVerifier.isAllowedForSoftwareUsers(Mockito.eq(project), ArgumentMatchers.<ApplicationUser>any())).thenReturn(true);
    }

    @Override
    protected void tearDown() throws Exception
    {
        // The request is stored statically, so it is cleared to keep one test's request from
        // leaking into the next.
        ActionContext.setRequest(null);
        super.tearDown();
    }

    /**
     * Changesets mode: one changeset with one review is expected to produce the list template's
     * parameters, with no chart entries, since the default panel's chart methods are not replaced
     * here.
     */
    public void testGetHtmlInChangeSetsModeWithCrucibleIntegrationEnabled()
    {
        final boolean crucibleIntegrationEnabled = true;
        final boolean wikiRenderingEnabled = false;
        Map<String, Object> expectedParams = new HashMap<String, Object>();
        changeset = new Changeset("fakeRepository", "1", "fakeUrl", crucibleIntegrationEnabled, "branch");
        // The second constructor argument is empty in every test in this class.
        ChangeSets changesets = new ChangeSets(EasyList.build(changeset), Collections.EMPTY_LIST);

        // The repository name "fakeRepository" is both the changeset's repository and the expected
        // "rep" value.
        mockFishEyeRepository.expects(once()).method("getName").will(returnValue(changeset.getRep()));
        mockChangeSetManager.expects(once()).method("getChangesetsForProject").with(eq(project)).will(returnValue(changesets));
        // Reviews are looked up by project key, csid and repository name; returning one review
        // gives the revmap entry expected below.
        mockReviewManager.expects(once()).method("getReviewsForChangeset").with(eq(projectKey), eq(changeset.getCsid()), eq(changeset.getRep())).will(returnValue(EasyList.build(review)));
        // Restubs the setUp value with the local flag, which is also true, so "isCru" stays
        // "true".
        Mockito.when(fishEyeManager.isCrucibleEnabled(Mockito.eq(project))).thenReturn(crucibleIntegrationEnabled);
        // The two limits, 20 changesets and 30 days, are expected back unchanged under "maxcs" and
        // "maxdays".
        mockFishEyeConfig.expects(once()).method("getMaxProjectChangesets").withNoArguments().will(returnValue(20));
        mockFishEyeConfig.expects(once()).method("getMaxDaysPrevious").withNoArguments().will(returnValue(30));
        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(wikiRenderingEnabled));
        // No stored repository path exists for the project key in any getHtml test.
        mockRepositoryPathStore.expects(once()).method("hasRepositoryPath").with(eq(PROJECT_KEY)).will(returnValue(false));
        // The permission filter returning true pairs with the expected "hiddenissues" value of
        // "true".
        Mockito.when(fishEyeManager.filterByBrowseIssuePermission(Mockito.eq(changesets.getChangesets()), ArgumentMatchers.<ApplicationUser>any())).thenReturn(true);
        
        request.setParameter("mode", "changesets");
        
        expectedParams.put("project", project);
        expectedParams.put("ignoredServerCount", 0);
        expectedParams.put("mode", "changesets");
        expectedParams.put("fisheyeurl", "fakeFisheyeUrl");
        expectedParams.put("maxcs", 20);
        expectedParams.put("maxdays", 30);
        expectedParams.put("rep", changeset.getRep());
        expectedParams.put("isCru", "true");
        expectedParams.put("hiddenissues", "true");
        expectedParams.put("changesets", changesets);
        // The revmap key joins repository and csid with a colon, here "fakeRepository:1", and maps
        // it to the list of reviews returned for that changeset.
        expectedParams.put("revmap", EasyMap.build(changeset.getRep() + ":" + changeset.getCsid(), EasyList.build(review)));
        expectedParams.put("jfpTextutils", new JiraFisheyeEscapeTools());
        // The only template call allowed is getHtml with "viewprojectcslist" and a map equal to
        // expectedParams; a missing, extra or different entry leaves no matching jMock
        // expectation, so the call fails instead of returning "fakeHtml".
        mockProjectTabPanelModuleDescriptor.expects(once()).method("getHtml").with(eq("viewprojectcslist"), eq(expectedParams)).will(returnValue("fakeHtml"));

        assertEquals("fakeHtml", fisheyeProjectTabPanel.getHtml(browseContext));
    }

    /**
     * All mode: same data as the changesets test, but both chart methods are replaced, and their
     * marker entries must appear in the map passed to the template.
     */
    public void testGetHtmlInAllModeWithCrucibleIntegrationEnabled()
    {
        final boolean wikiRenderingEnabled = false;
        Map<String, Object> expectedParams = new HashMap<String, Object>();
        // Longer constructor carrying author, date and message; the revision list is null.
        changeset = new Changeset("fakeRepository", "1", "author", new Date(), "message", null, "fakeUrl", true, "branch");
        ChangeSets changesets = new ChangeSets(EasyList.build(changeset), Collections.EMPTY_LIST);

        mockFishEyeRepository.expects(once()).method("getName").will(returnValue(changeset.getRep()));
        mockChangeSetManager.expects(once()).method("getChangesetsForProject").with(eq(project)).will(returnValue(changesets));
        mockReviewManager.expects(once()).method("getReviewsForChangeset").with(eq(projectKey), eq(changeset.getCsid()), eq(changeset.getRep())).will(returnValue(EasyList.build(review)));
        mockFishEyeConfig.expects(once()).method("getMaxProjectChangesets").withNoArguments().will(returnValue(20));
        mockFishEyeConfig.expects(once()).method("getMaxDaysPrevious").withNoArguments().will(returnValue(30));
        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(wikiRenderingEnabled));
        mockRepositoryPathStore.expects(once()).method("hasRepositoryPath").with(eq(PROJECT_KEY)).will(returnValue(false));
        Mockito.when(fishEyeManager.filterByBrowseIssuePermission(Mockito.eq(changesets.getChangesets()), ArgumentMatchers.<ApplicationUser>any())).thenReturn(true);

        request.setParameter("mode", "all");
        
        expectedParams.put("project", project);
        expectedParams.put("ignoredServerCount", 0);
        expectedParams.put("mode" , "all");
        expectedParams.put("fisheyeurl", "fakeFisheyeUrl");
        expectedParams.put("maxcs", 20);
        expectedParams.put("maxdays", 30);
        expectedParams.put("rep", changeset.getRep());
        expectedParams.put("isCru", "true");
        expectedParams.put("hiddenissues", "true");
        expectedParams.put("changesets", changesets);
        expectedParams.put("revmap", EasyMap.build(changeset.getRep() + ":" + changeset.getCsid(), EasyList.build(review)));
        // Marker keys written by the overriding chart methods below; their presence in the
        // expected map requires both methods to be called in this mode.
        expectedParams.put("createHistoricalChangesetChartsCalled", Boolean.TRUE);
        expectedParams.put("createDisplayedChangesetCharts", Boolean.TRUE);
        expectedParams.put("jfpTextutils", new JiraFisheyeEscapeTools());
        mockProjectTabPanelModuleDescriptor.expects(once()).method("getHtml").with(eq("viewprojectcslist"), eq(expectedParams)).will(returnValue("fakeHtml"));

        // The panel is rebuilt after the expectations are set, so that chart creation is replaced
        // by markers and the chart manager mock is never called.
        fisheyeProjectTabPanel = new TestableFishEyeProjectTabPanel(fishEyeManager, changeSetManager, reviewManager, fishEyeChartManager, applicationProperties, jiraAuthenticationContext, repositoryPathStore, fishEyeConfig, webResourceManager, showPanelHelper, velocityRequestContextFactory, errorBeanUtils, softwareLicenseVerifier)
        {
            protected String getText(String key)
            {
                return key;
            }

            // Records the call in the params map instead of building historical charts, so the
            // test checks only whether this method ran.
            protected void createHistoricalChangesetCharts(Project project, ChangeSets changeSets, Map params, String singleRepositoryName, String fisheyeUrl) throws IOException
            {
                params.put("createHistoricalChangesetChartsCalled", Boolean.TRUE);
            }
            // Same recording approach for the displayed-changeset charts, whose real behaviour
            // testCreateDisplayedChangesetCharts covers separately.
            @Override
            protected void createDisplayedChangesetCharts(ChangeSets changesets, Map params, String singleRepositoryName, String fisheyeUrl, String projectKey)
            {
                params.put("createDisplayedChangesetCharts", Boolean.TRUE);
            }
        };
        // The rebuilt panel needs init again; without it this instance would lack the descriptor.
        fisheyeProjectTabPanel.init(projectTabPanelModuleDescriptor);

        assertEquals("fakeHtml", fisheyeProjectTabPanel.getHtml(browseContext));
    }

    /**
     * Statistics mode is expected to behave like all mode: both chart methods run and the same
     * parameter map is sent to the template.
     */
    public void testGetHtmlInStatisticsModeWithCrucibleIntegrationEnabled()
    {
        final boolean wikiRenderingEnabled = false;
        Map<String, Object> expectedParams = new HashMap<String, Object>();
        changeset = new Changeset("fakeRepository", "1", "author", new Date(), "message", null, "fakeUrl", true, "branch");
        ChangeSets changesets = new ChangeSets(EasyList.build(changeset), Collections.EMPTY_LIST);

        mockFishEyeRepository.expects(once()).method("getName").will(returnValue(changeset.getRep()));
        mockChangeSetManager.expects(once()).method("getChangesetsForProject").with(eq(project)).will(returnValue(changesets));
        mockReviewManager.expects(once()).method("getReviewsForChangeset").with(eq(projectKey), eq(changeset.getCsid()), eq(changeset.getRep())).will(returnValue(EasyList.build(review)));
        mockFishEyeConfig.expects(once()).method("getMaxProjectChangesets").withNoArguments().will(returnValue(20));
        mockFishEyeConfig.expects(once()).method("getMaxDaysPrevious").withNoArguments().will(returnValue(30));
        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(wikiRenderingEnabled));
        mockRepositoryPathStore.expects(once()).method("hasRepositoryPath").with(eq(PROJECT_KEY)).will(returnValue(false));
        Mockito.when(fishEyeManager.filterByBrowseIssuePermission(Mockito.eq(changesets.getChangesets()), ArgumentMatchers.<ApplicationUser>any())).thenReturn(true);

        request.setParameter("mode", "statistics");
        
        expectedParams.put("project", project);
        expectedParams.put("ignoredServerCount", 0);
        expectedParams.put("mode" , "statistics");
        expectedParams.put("fisheyeurl", "fakeFisheyeUrl");
        expectedParams.put("maxcs", 20);
        expectedParams.put("maxdays", 30);
        expectedParams.put("rep", changeset.getRep());
        expectedParams.put("isCru", "true");
        expectedParams.put("hiddenissues", "true");
        expectedParams.put("changesets", changesets);
        expectedParams.put("revmap", EasyMap.build(changeset.getRep() + ":" + changeset.getCsid(), EasyList.build(review)));
        expectedParams.put("createHistoricalChangesetChartsCalled", Boolean.TRUE);
        expectedParams.put("createDisplayedChangesetCharts", Boolean.TRUE);
        expectedParams.put("jfpTextutils", new JiraFisheyeEscapeTools());
        mockProjectTabPanelModuleDescriptor.expects(once()).method("getHtml").with(eq("viewprojectcslist"), eq(expectedParams)).will(returnValue("fakeHtml"));

        // Same chart-recording subclass as in the all-mode test, rebuilt here after the
        // statistics-mode expectations.
        fisheyeProjectTabPanel = new TestableFishEyeProjectTabPanel(fishEyeManager, changeSetManager, reviewManager, fishEyeChartManager, applicationProperties, jiraAuthenticationContext, repositoryPathStore, fishEyeConfig, webResourceManager, showPanelHelper, velocityRequestContextFactory, errorBeanUtils, softwareLicenseVerifier)
        {
            protected String getText(String key)
            {
                return key;
            }

            protected void createHistoricalChangesetCharts(Project project, ChangeSets changeSets, Map params, String singleRepositoryName, String fisheyeUrl) throws IOException
            {
                params.put("createHistoricalChangesetChartsCalled", Boolean.TRUE);
            }

            @Override
            protected void createDisplayedChangesetCharts(ChangeSets changesets, Map params, String singleRepositoryName, String fisheyeUrl, String projectKey)
            {
                params.put("createDisplayedChangesetCharts", Boolean.TRUE);
            }
        };
        fisheyeProjectTabPanel.init(projectTabPanelModuleDescriptor);

        assertEquals("fakeHtml", fisheyeProjectTabPanel.getHtml(browseContext));
    }

    /**
     * Statistics mode with no changesets: review lookup is never expected, revmap is empty,
     * "nopiedata" is "true", and only the historical chart marker is expected, so the
     * displayed-changeset chart method must not run.
     */
    public void testGetHtmlInStatisticsModeWithCrucibleIntegrationEnabledAndEmptyChangeSets()
    {
        Map<String, Object> expectedParams = new HashMap<String, Object>();
        ChangeSets changesets = new ChangeSets(Collections.EMPTY_LIST, Collections.EMPTY_LIST);

        // The repository name comes straight from the string here because there is no changeset to
        // read it from.
        mockFishEyeRepository.expects(once()).method("getName").will(returnValue("fakeRepository"));
        // Returns the empty ChangeSets built above, which drives every difference from the
        // non-empty statistics test.
        mockChangeSetManager.expects(once()).method("getChangesetsForProject").with(eq(project)).will(returnValue(changesets));
        mockFishEyeConfig.expects(once()).method("getMaxProjectChangesets").withNoArguments().will(returnValue(20));
        mockFishEyeConfig.expects(once()).method("getMaxDaysPrevious").withNoArguments().will(returnValue(30));
        mockRepositoryPathStore.expects(once()).method("hasRepositoryPath").with(eq(PROJECT_KEY)).will(returnValue(false));
        // Wiki rendering is still read once even though there is nothing to render.
        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(false));
        Mockito.when(fishEyeManager.filterByBrowseIssuePermission(Mockito.eq(changesets.getChangesets()), ArgumentMatchers.<ApplicationUser>any())).thenReturn(true);

        request.setParameter("mode", "statistics");
        
        expectedParams.put("project", project);
        expectedParams.put("ignoredServerCount", 0);
        expectedParams.put("mode" , "statistics");
        expectedParams.put("fisheyeurl", "fakeFisheyeUrl");
        expectedParams.put("maxcs", 20);
        expectedParams.put("maxdays", 30);
        expectedParams.put("rep", "fakeRepository");
        expectedParams.put("isCru", "true");
        expectedParams.put("hiddenissues", "true");
        expectedParams.put("changesets", changesets);
        // An empty revmap is expected because there is no changeset whose reviews could be looked
        // up.
        expectedParams.put("revmap", new HashMap());
        // Flag expected in place of the displayed-changeset charts when there is no changeset
        // data.
        expectedParams.put("nopiedata", "true");
        expectedParams.put("createHistoricalChangesetChartsCalled", Boolean.TRUE);
        expectedParams.put("jfpTextutils", new JiraFisheyeEscapeTools());
        mockProjectTabPanelModuleDescriptor.expects(once()).method("getHtml").with(eq("viewprojectcslist"), eq(expectedParams)).will(returnValue("fakeHtml"));

        fisheyeProjectTabPanel = new TestableFishEyeProjectTabPanel(fishEyeManager, changeSetManager, reviewManager, fishEyeChartManager, applicationProperties, jiraAuthenticationContext, repositoryPathStore, fishEyeConfig, webResourceManager, showPanelHelper, velocityRequestContextFactory, errorBeanUtils, softwareLicenseVerifier)
        {
            protected String getText(String key)
            {
                return key;
            }

            protected void createHistoricalChangesetCharts(Project project, ChangeSets changeSets, Map params, String singleRepositoryName, String fisheyeUrl) throws IOException
            {
                params.put("createHistoricalChangesetChartsCalled", Boolean.TRUE);
            }

            @Override
            protected void createDisplayedChangesetCharts(ChangeSets changesets, Map params, String singleRepositoryName, String fisheyeUrl, String projectKey)
            {
                params.put("createDisplayedChangesetCharts", Boolean.TRUE);
            }
        };
        fisheyeProjectTabPanel.init(projectTabPanelModuleDescriptor);

        assertEquals("fakeHtml", fisheyeProjectTabPanel.getHtml(browseContext));
    }

    /**
     * Calls createDisplayedChangesetCharts directly on three changesets with one revision each:
     * the first two share an author and the message "TST-1", the third has another author and
     * "TST-2", so every pie is expected to count 2 against 1.
     */
    public void testCreateDisplayedChangesetCharts()
    {
        final List cs1Revs = EasyList.build(new Revision(null, null, null, null, null, 0, 2, 5, null, null, null, null, null, false));
        final List cs2Revs = EasyList.build(new Revision(null, null, null, null, null, 0, 7, 11, null, null, null, null, null, false));
        final List cs3Revs = EasyList.build(new Revision(null, null, null, null, null, 0, 13, 17, null, null, null, null, null, false));
        Map expectedOutput = new HashMap();
        Map actualOutput = new HashMap();
        Changeset cs1, cs2, cs3;
        cs1 = new Changeset("fakeRepository", "1", "john.doe", new Date(), PROJECT_KEY + "-1", cs1Revs, null, false, "branch");
        cs2 = new Changeset("fakeRepository", "2", "john.doe", new Date(), PROJECT_KEY + "-1", cs2Revs, null, false, "branch");
        cs3 = new Changeset("fakeRepository", "3", "jane.doe", new Date(), PROJECT_KEY + "-2", cs3Revs, null, false, "branch");

        // Three changesets in one repository, with the second list empty.
        ChangeSets changeSets = new ChangeSets(EasyList.build(cs1, cs2, cs3), Collections.EMPTY_LIST);
        // This test never reaches the repository or instance lookups, so the expectations setUp
        // placed on those mocks are cleared first.
        resetExpectationsSetOnMocksInSetUp();
        
        // The base URL property may be read exactly once during the call.
        mockApplicationProperties.expects(once()).method("getString").with(eq("jira.baseurl")).will(returnValue("http://localhost:8080/"));
        
        // Four pie charts are expected, author by revision ("arev"), author by changeset ("acs"),
        // issue by revision ("irev") and issue by changeset ("ics"), each with a PieURLGenerator
        // and the panel's MIN_PIE_SECTIONS; with one revision per changeset the revision and
        // changeset counts are the same.
        mockFishEyeChartManager.expects(once()).method("generatePieChart").with(eq(EasyMap.build("john.doe", new Integer(2), "jane.doe", new Integer(1))), eq("arev"), isA(PieURLGenerator.class), eq(FishEyeProjectTabPanel.MIN_PIE_SECTIONS)).will(returnValue(EasyMap.build("arev", "arev")));
        mockFishEyeChartManager.expects(once()).method("generatePieChart").with(eq(EasyMap.build("john.doe", new Integer(2), "jane.doe", new Integer(1))), eq("acs"), isA(PieURLGenerator.class), eq(FishEyeProjectTabPanel.MIN_PIE_SECTIONS)).will(returnValue(EasyMap.build("acs", "acs")));
        mockFishEyeChartManager.expects(once()).method("generatePieChart").with(eq(EasyMap.build(PROJECT_KEY + "-1", new Integer(2), PROJECT_KEY + "-2", new Integer(1))), eq("irev"), isA(PieURLGenerator.class), eq(FishEyeProjectTabPanel.MIN_PIE_SECTIONS)).will(returnValue(EasyMap.build("irev", "irev")));
        mockFishEyeChartManager.expects(once()).method("generatePieChart").with(eq(EasyMap.build(PROJECT_KEY + "-1", new Integer(2), PROJECT_KEY + "-2", new Integer(1))), eq("ics"), isA(PieURLGenerator.class), eq(FishEyeProjectTabPanel.MIN_PIE_SECTIONS)).will(returnValue(EasyMap.build("ics", "ics")));
        
        // Each stubbed chart result is a one-entry map keyed by its chart name, so expecting all
        // four entries here requires every result to be merged into the params map.
        expectedOutput.put("arev", "arev");
        expectedOutput.put("acs", "acs");
        expectedOutput.put("irev", "irev");
        expectedOutput.put("ics", "ics");

        // Called directly, without getHtml, with repository "fakeRepository" and the project key.
        fisheyeProjectTabPanel.createDisplayedChangesetCharts(changeSets, actualOutput, "fakeRepository", "fakeurl", PROJECT_KEY);

        assertEquals(expectedOutput, actualOutput);
    }

   /**
    * Even with an invalid config, the panel is shown when the helper says so, and the plugin's CSS
    * resource must be required exactly once.
    */
   public void testShowPanelWhenFisheyeManagerReportsNoValidConfiguration()
    {
        initShowPanelMockExpectations(false, true);

        assertTrue(fisheyeProjectTabPanel.showPanel(browseContext));
        // The formatted key is "com.atlassian.jirafisheyeplugin:css".
        Mockito.verify(webResourceManager, Mockito.times(1)).requireResource(Mockito.eq(String.format("%s:css", "com.atlassian.jirafisheyeplugin")));
    }

    /**
     * Invalid config and a helper that declines: the panel stays hidden.
     */
    public void testShowPanelWhenFisheyeManagerReportsNoValidConfigurationAndNoPreviewPermission()
    {
        initShowPanelMockExpectations(false, false);

        assertFalse(fisheyeProjectTabPanel.showPanel(browseContext));
    }

    /**
     * Valid config but the helper declines, which the test name reads as no version-control
     * permission: the panel stays hidden.
     */
    public void testShowPanelWhenUserHasNoViewVersionControlPermission()
    {
        initShowPanelMockExpectations(true, false);

        assertFalse(fisheyeProjectTabPanel.showPanel(browseContext));
    }

    /**
     * Valid config and helper approval, with the setUp license stub allowing any user, give a
     * visible panel and one CSS resource request.
     */
    public void testShowPanelHappyPath()
    {
        initShowPanelMockExpectations(true, true);

        assertTrue(fisheyeProjectTabPanel.showPanel(browseContext));
        Mockito.verify(webResourceManager, Mockito.times(1)).requireResource(Mockito.eq(String.format("%s:css", "com.atlassian.jirafisheyeplugin")));
    }

    /**
     * The helper approves, but the license check rejects the browse context's user, so the panel
     * must stay hidden.
     */
    public void testShowPanelWhenNonSoftwareUser()
    {
        final ApplicationUser user = Mockito.mock(ApplicationUser.class);
        initShowPanelMockExpectations(true, true);
        Mockito.when(browseContext.getUser()).thenReturn(user);
        // This stub, for this exact user, takes precedence over the setUp stub that allows any
        // user, so only this user is rejected.
        Mockito.when(softwareLicenseVerifier.isAllowedForSoftwareUsers(project, user)).thenReturn(false);
        final boolean result = fisheyeProjectTabPanel.showPanel(browseContext);
        assertFalse("ShowPanel should be disabled when user is Non-software user", result);
    }

    /**
     * Clears the setUp expectations, then stubs the config check and the helper decision; the
     * helper stub matches only these exact arguments, including page type PROJECT_TAB_FE and the
     * same config flag, and any other call falls back to Mockito's default of false.
     */
    private void initShowPanelMockExpectations(boolean hasValidConfig, boolean showProjectPanel)
    {
        resetExpectationsSetOnMocksInSetUp();
        Mockito.when(fishEyeManager.hasValidConfig()).thenReturn(hasValidConfig);
        Mockito.when(showPanelHelper.showProjectPanel(Mockito.eq(browseContext), Mockito.eq(project), Mockito.eq(fishEyeManager), Mockito.eq(PROJECT_KEY), Mockito.eq(hasValidConfig), 
                Mockito.eq(ShowPanelHelper.PageType.PROJECT_TAB_FE))).thenReturn(showProjectPanel);
    }


    /**
     * Clears the getUrl and getInstance expectations from setUp for tests that never reach those
     * calls.
     */
    protected void resetExpectationsSetOnMocksInSetUp()
    {
        mockFishEyeInstance.reset();
        mockFishEyeRepository.reset();
    }

    /**
     * Subclass that exposes the panel to this package's tests and takes the same collaborators as
     * the test fields.
     */
    public static class TestableFishEyeProjectTabPanel extends FishEyeProjectTabPanel
    {
        public TestableFishEyeProjectTabPanel(FishEyeManager fishEyeManager, ChangeSetManager changeSetManager, ReviewManager reviewManager, FishEyeChartManager chartManager, ApplicationProperties applicationProperties, JiraAuthenticationContext authenticationContext, RepositoryPathStore repositoryPathStore, FishEyeConfig fisheyeConfig, WebResourceManager webResourceManager, ShowPanelHelper showPanelHelper, VelocityRequestContextFactory velocityRequestContextFactory, ErrorBeanUtils errorBeanUtils, SoftwareLicenseVerifier softwareLicenseVerifier)
        {
            // The seventh superclass argument, after the authentication context, is always null
            // here; the rest are passed through in order.
            super(fishEyeManager, changeSetManager, reviewManager, chartManager, applicationProperties, authenticationContext, null, repositoryPathStore, fisheyeConfig, webResourceManager, showPanelHelper, velocityRequestContextFactory, errorBeanUtils, softwareLicenseVerifier);
        }

        /**
         * Assigns the inherited descriptor field directly, without going through init.
         */
        public void setDescriptor(ProjectTabPanelModuleDescriptor descriptor)
        {
            this.descriptor = descriptor;
        }
    }

    /**
     * Concrete descriptor class so the descriptor mock can be created from a class with a
     * no-argument constructor.
     */
    public static class TestProjectTabPanelModuleDescriptor extends ProjectTabPanelModuleDescriptorImpl
    {
        public TestProjectTabPanelModuleDescriptor()
        {
            // Passes null as the first argument and the legacy module factory to the descriptor
            // implementation.
            super(null,ModuleFactory.LEGACY_MODULE_FACTORY);
        }
    }
}
