/*
 * Tests the Crucible project tab panel in three areas: the HTML it renders in "reviews" and
 * "byissue" modes, whether the panel is shown, and how it picks the Crucible base URL from a
 * project's repositories. Collaborators come from two mock libraries: Mockito mocks (annotated
 * fields, set up by initMocks) and jMock mocks (an org.jmock.Mock paired with the proxy cast from
 * it). setUp builds a panel subclass with a fixed base URL and hands it a mocked descriptor
 * through init. It also installs a mock request in ActionContext, which tearDown clears again.
 * Each rendering test sets the "mode" request parameter and expects the descriptor's getHtml call
 * with "viewprojectreviews" and an exactly matching parameter map.
 */
package com.atlassian.jirafisheyeplugin.web.projecttabpanel.crucible;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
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
import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewList;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.util.JiraFisheyeEscapeTools;
import com.atlassian.jirafisheyeplugin.web.ShowPanelHelper;
import com.atlassian.jirafisheyeplugin.web.errorbeans.ErrorBeanUtils;
import com.atlassian.jirafisheyeplugin.web.projecttabpanel.ProjectTabPanelTestUtils;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.webresource.WebResourceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

import webwork.action.ActionContext;

public class TestCrucibleProjectTabPanel extends AbstractFishEyePluginTest
{
    /**
     * Project key that initShowPanelMockExpectations stubs on the project and that the base-URL
     * tests match in getRepositoriesForProject; it equals FAKE_PROJECT_KEY, so the setUp stub
     * satisfies the same matcher.
     */
    private static final String PROJECT_KEY = "TST";

    @Mock
    private FishEyeManager fishEyeManager;
    /**
     * Each jMock collaborator is held twice: the Mock carries the expectations, and the typed
     * field is its proxy, which is what gets passed to the panel.
     */
    private org.jmock.Mock mockReviewManager;
    private ReviewManager reviewManager;
    private org.jmock.Mock mockFishEyeConfig;
    private FishEyeConfig fishEyeConfig;
    private org.jmock.Mock mockJiraAuthenticationContext;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private org.jmock.Mock mockIssueManager;
    private IssueManager issueManager;

    @Mock
    BrowseContext browseContext;


    @Mock
    private Project project;
    private org.jmock.Mock mockReview;
    private Review review;
    private org.jmock.Mock mockIssue;
    private Issue issue;
    private org.jmock.Mock mockProjectTabPanelModuleDescriptor;
    private ProjectTabPanelModuleDescriptor projectTabPanelModuleDescriptor;
    private CrucibleProjectTabPanel crucibleProjectTabPanel;

    @Mock
    private WebResourceManager webResourceManager;
    @Mock
    private ShowPanelHelper showPanelHelper;

    /**
     * Raw map backing the mock HTTP session that setUp creates; the tests never write to it.
     */
    private Map session;

    private static final String FAKE_FISHEYE_URL = "fakeFisheyeUrl";
    private static final String FAKE_PROJECT_KEY = "TST";
    private org.jmock.Mock mockVelocityRequestContextFactory;
    private VelocityRequestContextFactory velocityRequestContextFactory;
    @Mock
    private ErrorBeanUtils errorBeanUtils;

    @Mock
    private SoftwareLicenseVerifier softwareLicenseVerifier;

    /**
     * Request installed into ActionContext; tests put the "mode" parameter here, and the expected
     * maps show the panel reading it back.
     */
    private MockHttpServletRequest request;

    /**
     * The steps run in order: mocks first, then the panel built from them, then init, then the
     * request and the Mockito stubs used by every test.
     */
    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // Must run before the panel is constructed, otherwise the @Mock fields such as
        // fishEyeManager and webResourceManager would still be null when passed in.
        MockitoAnnotations.initMocks(this);

        mockReviewManager = new org.jmock.Mock(ReviewManager.class);
        reviewManager = (ReviewManager) mockReviewManager.proxy();
        mockFishEyeConfig = new org.jmock.Mock(FishEyeConfig.class);
        fishEyeConfig = (FishEyeConfig) mockFishEyeConfig.proxy();
        mockJiraAuthenticationContext = new org.jmock.Mock(JiraAuthenticationContext.class);
        jiraAuthenticationContext = (JiraAuthenticationContext) mockJiraAuthenticationContext.proxy();
        mockIssueManager = new org.jmock.Mock(IssueManager.class);
        issueManager = (IssueManager) mockIssueManager.proxy();
        mockReview = new org.jmock.Mock(Review.class);
        review = (Review) mockReview.proxy();
        mockIssue = new org.jmock.Mock(Issue.class);
        issue = (Issue) mockIssue.proxy();
        // The descriptor is mocked as a concrete class through the base test's mock helper, which
        // returns an org.jmock.Mock; the nested class below supplies the no-argument constructor
        // it is built from.
        mockProjectTabPanelModuleDescriptor = mock(TestProjectTabPanelModuleDescriptor.class);
        projectTabPanelModuleDescriptor = (ProjectTabPanelModuleDescriptor) mockProjectTabPanelModuleDescriptor.proxy();
        mockVelocityRequestContextFactory = new org.jmock.Mock(VelocityRequestContextFactory.class);
        velocityRequestContextFactory = (VelocityRequestContextFactory) mockVelocityRequestContextFactory.proxy();

        // Anonymous subclass that fixes three protected hooks: getText echoes the key, issue keys
        // are parsed by the test utility, and resolveCrucibleBaseUrl always gives
        // FAKE_FISHEYE_URL, which is why every expected map carries that "fisheyeurl".
        crucibleProjectTabPanel = new CrucibleProjectTabPanel(fishEyeManager, reviewManager, issueManager,
                jiraAuthenticationContext, null, fishEyeConfig,
                webResourceManager, showPanelHelper, velocityRequestContextFactory, errorBeanUtils, softwareLicenseVerifier)
        {
            protected String getText(final String key)
            {
                return key;
            }

            protected List getIssueKeysFromString(final String s)
            {
                return ProjectTabPanelTestUtils.getIssueKeysFromString(s);
            }

            @Override
            protected String resolveCrucibleBaseUrl(final Project project)
            {
                return FAKE_FISHEYE_URL;
            }
        };
        // Binds the mocked descriptor; the rendering tests expect the panel's output to come from
        // this descriptor's getHtml, so init has to happen before any getHtml call.
        crucibleProjectTabPanel.init(projectTabPanelModuleDescriptor);

        session = new HashMap();
        request = new MockHttpServletRequest(new MockHttpSession(session));
        // ActionContext holds the request statically, so it is set per test here and reset in
        // tearDown.
        ActionContext.setRequest(request);

        Mockito.when(browseContext.getProject()).thenReturn(project);
        Mockito.when(project.getKey()).thenReturn(FAKE_PROJECT_KEY);
        Mockito.when(fishEyeManager.hasValidConfig()).thenReturn(true);
        // Default license answer: any user on this project counts as allowed, so only
        // testShowPanelWhenNonSoftwareUser overrides it. The cast types the any() matcher as
        // ApplicationUser.
        Mockito.when(softwareLicenseVerifier.isAllowedForSoftwareUsers(Mockito.eq(project), (ApplicationUser) ArgumentMatchers.any())).thenReturn(true);

    }

    @Override
    protected void tearDown() throws Exception
    {
        // Clears the static request so it cannot leak into tests that run later.
        ActionContext.setRequest(null);
        super.tearDown();
    }

    /**
     * Reviews mode: the max-days setting of 20 is passed as an int to getReviewsForProject, but it
     * reaches the template as the string "20", and the single returned review is listed under
     * "reviews".
     */
    public void testGetHtmlInReviewsMode()
    {
        // jMock eq matches the whole map by equals, so a missing, extra or differently valued key
        // makes the getHtml expectation fail.
        Map expectedParams = new HashMap();

        mockFishEyeConfig.expects(once()).method("getMaxCruDaysSearch").withNoArguments().will(returnValue(20));
        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(false));

        expectedParams.put("fisheyeurl", FAKE_FISHEYE_URL);
        expectedParams.put("project", project);
        // No servers are skipped in this setup, so the ignored count is expected to be 0.
        expectedParams.put("ignoredServerCount", 0);
        expectedParams.put("maxdays", String.valueOf(20));
        expectedParams.put("reviews", EasyList.build(review));
        expectedParams.put("mode", "reviews");
        // A fresh instance is expected here, so the match relies on how JiraFisheyeEscapeTools
        // defines equals.
        expectedParams.put("jfpTextutils", new JiraFisheyeEscapeTools());

        request.setParameter("mode", "reviews");

        mockReviewManager.expects(once()).method("getReviewsForProject").with(eq(project), eq(20)).will(returnValue(new ReviewList(EasyList.build(review))));
        mockProjectTabPanelModuleDescriptor.expects(once()).method("getHtml").with(eq("viewprojectreviews"), eq(expectedParams)).will(returnValue("fakeHtml"));

        assertEquals("fakeHtml", crucibleProjectTabPanel.getHtml(browseContext));
    }

    /**
     * By-issue mode with an open review: the review title "TST-1" is parsed as an issue key, the
     * key is resolved through IssueManager, and the review is grouped under that issue.
     */
    public void testGetHtmlByIssuesModeWithOpenReview()
    {
        Map expectedParams = new HashMap();

        mockFishEyeConfig.expects(once()).method("getMaxCruDaysSearch").withNoArguments().will(returnValue(20));
        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(false));

        // Issue is remocked as MutableIssue and its getters are stubbed with null or empty values,
        // since the panel reads them while building the per-issue list.
        mockIssue = new org.jmock.Mock(MutableIssue.class);
        mockIssue.expects(atLeastOnce()).method("getIssueTypeObject").withNoArguments().will(returnValue(null));
        mockIssue.expects(atLeastOnce()).method("getKey").withNoArguments().will(returnValue("TST-1"));
        mockIssue.expects(atLeastOnce()).method("getSummary").withNoArguments().will(returnValue(""));
        mockIssue.expects(atLeastOnce()).method("getPriorityObject").withNoArguments().will(returnValue(null));
        issue = (Issue) mockIssue.proxy();

        mockReview.expects(once()).method("getDescription").withNoArguments().will(returnValue(""));
        mockReview.expects(once()).method("getTitle").withNoArguments().will(returnValue("TST-1"));
        mockReview.expects(atLeastOnce()).method("isOpen").withNoArguments().will(returnValue(true));
        // getP4JobIds is expected once with no stubbed result, so the review carries no job ids
        // into the key lookup.
        mockReview.expects(once()).method("getP4JobIds");

        expectedParams.put("fisheyeurl", FAKE_FISHEYE_URL);
        expectedParams.put("project", project);
        expectedParams.put("ignoredServerCount", 0);
        expectedParams.put("maxdays", String.valueOf(20));


        CrucibleProjectTabPanel.IssueReviewList issueReviewList;
        // The IssueReviewList is put into the expected map before its review is added; the map
        // holds a reference, so the addition below is included when jMock compares at call time.
        expectedParams.put("reviewlists", EasyList.build(issueReviewList = new CrucibleProjectTabPanel.IssueReviewList(issue)));
        expectedParams.put("mode", "byissue");
        expectedParams.put("jfpTextutils", new JiraFisheyeEscapeTools());

        issueReviewList.add(review);

        request.setParameter("mode", "byissue");

        mockIssueManager.expects(once()).method("getIssueObject").with(eq("TST-1")).will(returnValue(issue));
        mockReviewManager.expects(once()).method("getReviewsForProject").with(eq(project), eq(20)).will(returnValue(new ReviewList(EasyList.build(review))));

        mockProjectTabPanelModuleDescriptor.expects(once()).method("getHtml").with(eq("viewprojectreviews"), eq(expectedParams)).will(returnValue("fakeHtml"));

        assertEquals("fakeHtml", crucibleProjectTabPanel.getHtml(browseContext));
    }

    /**
     * Same data as the open-review case, but isOpen is false: the issue is still looked up, yet
     * the expected "reviewlists" is empty, so closed reviews are dropped from the by-issue
     * grouping.
     */
    public void testGetHtmlByIssuesModeWithNonOpenReview()
    {
        Map expectedParams = new HashMap();

        mockFishEyeConfig.expects(once()).method("getMaxCruDaysSearch").withNoArguments().will(returnValue(20));
        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(false));

        mockIssue = new org.jmock.Mock(MutableIssue.class);
        mockIssue.expects(atLeastOnce()).method("getIssueTypeObject").withNoArguments().will(returnValue(null));
        mockIssue.expects(atLeastOnce()).method("getKey").withNoArguments().will(returnValue("TST-1"));
        mockIssue.expects(atLeastOnce()).method("getSummary").withNoArguments().will(returnValue(""));
        mockIssue.expects(atLeastOnce()).method("getPriorityObject").withNoArguments().will(returnValue(null));
        issue = (Issue) mockIssue.proxy();

        mockReview.expects(once()).method("getDescription").withNoArguments().will(returnValue(""));
        mockReview.expects(once()).method("getTitle").withNoArguments().will(returnValue("TST-1"));
        mockReview.expects(atLeastOnce()).method("isOpen").withNoArguments().will(returnValue(false));
        mockReview.expects(once()).method("getP4JobIds");

        expectedParams.put("fisheyeurl", FAKE_FISHEYE_URL);
        expectedParams.put("project", project);
        expectedParams.put("ignoredServerCount", 0);
        expectedParams.put("maxdays", String.valueOf(20));
        expectedParams.put("reviewlists", Collections.EMPTY_LIST);
        expectedParams.put("mode", "byissue");
        expectedParams.put("jfpTextutils", new JiraFisheyeEscapeTools());

        request.setParameter("mode", "byissue");

        mockIssueManager.expects(once()).method("getIssueObject").with(eq("TST-1")).will(returnValue(issue));
        mockReviewManager.expects(once()).method("getReviewsForProject").with(eq(project), eq(20)).will(returnValue(new ReviewList(EasyList.build(review))));

        mockProjectTabPanelModuleDescriptor.expects(once()).method("getHtml").with(eq("viewprojectreviews"), eq(expectedParams)).will(returnValue("fakeHtml"));

        assertEquals("fakeHtml", crucibleProjectTabPanel.getHtml(browseContext));
    }

    /**
     * Crucible is disabled for the project while the config is valid and the helper would allow
     * the panel; the panel is still hidden, so the Crucible check overrides the helper.
     */
    public void testShowPanelWhenCrucibleIntegrationIsNotEnabled()
    {
        initShowPanelMockExpectations(false, true, true);

        assertFalse(crucibleProjectTabPanel.showPanel(browseContext));
    }

    /**
     * With no valid FishEye config the panel is still shown when the helper says so, and the
     * plugin's CSS resource "com.atlassian.jirafisheyeplugin:css" must be required exactly once.
     */
    public void testShowPanelWhenFisheyeManagerReportsNoValidConfiguration()
    {
        initShowPanelMockExpectations(true, false, true);

        assertTrue(crucibleProjectTabPanel.showPanel(browseContext));
        Mockito.verify(webResourceManager, Mockito.times(1)).requireResource(Mockito.eq(String.format("%s:css", "com.atlassian.jirafisheyeplugin")));
    }

    /**
     * Same invalid config, but the helper returns false, so the panel is hidden.
     */
    public void testShowPanelWhenFisheyeManagerReportsNoValidConfigurationAndNoPreviewPermission()
    {
        initShowPanelMockExpectations(true, false, false);

        assertFalse(crucibleProjectTabPanel.showPanel(browseContext));
    }
    /**
     * Every other check passes, but the license verifier rejects this particular user, so the
     * panel is hidden.
     */
    public void testShowPanelWhenNonSoftwareUser()
    {
        final ApplicationUser user = Mockito.mock(ApplicationUser.class);
        initShowPanelMockExpectations(true, true, true);
        Mockito.when(browseContext.getUser()).thenReturn(user);
        // This stub is more specific than the any() stub from setUp and is declared later, so it
        // wins for this user.
        Mockito.when(softwareLicenseVerifier.isAllowedForSoftwareUsers(project, user)).thenReturn(false);

        final boolean result = crucibleProjectTabPanel.showPanel(browseContext);
        assertFalse("ShowPanel should be disabled when user is Non-software user", result);
    }

    /**
     * The flags set, in order, Crucible enablement for the project, FishEyeManager.hasValidConfig,
     * and the helper's answer.
     */
    private void initShowPanelMockExpectations(final boolean crucibleEnabled, final boolean hasValidConfig,
                                               final boolean showProjectPanel)
    {
        Mockito.when(project.getKey()).thenReturn(PROJECT_KEY);
        Mockito.when(fishEyeManager.isCrucibleEnabled(Mockito.eq(project))).thenReturn(crucibleEnabled);
        Mockito.when(fishEyeManager.hasValidConfig()).thenReturn(hasValidConfig);
        // The helper stub matches only the exact argument set, including the same hasValidConfig
        // flag and PageType.PROJECT_TAB_CRU. A call with other arguments gets Mockito's default
        // false.
        Mockito.when(showPanelHelper.showProjectPanel(Mockito.eq(browseContext), Mockito.eq(project), Mockito.eq(fishEyeManager),
                Mockito.eq(PROJECT_KEY), Mockito.eq(hasValidConfig), Mockito.eq(ShowPanelHelper.PageType.PROJECT_TAB_CRU))).thenReturn(showProjectPanel);
    }

    /**
     * The base-URL tests build the panel with an empty subclass body, so the real
     * resolveCrucibleBaseUrl runs. Its results show it keeps only repositories whose instance
     * reports isCru and passes that list to resolveFishEyeBaseUrl.
     */
    public void testResolveCrucibleBaseUrlAllCrucibleInstances()
    {

        org.jmock.Mock mockFishEyeInstance = new org.jmock.Mock(FishEyeInstance.class);
        FishEyeInstance instance1 = (FishEyeInstance) mockFishEyeInstance.proxy();
        org.jmock.Mock mockFishEyeInstance2 = new org.jmock.Mock(FishEyeInstance.class);
        FishEyeInstance instance2 = (FishEyeInstance) mockFishEyeInstance2.proxy();

        mockFishEyeInstance.expects(once()).method("isCru").withNoArguments().will(returnValue(true));
        mockFishEyeInstance2.expects(once()).method("isCru").withNoArguments().will(returnValue(true));

        org.jmock.Mock mockFishEyeRepository = new org.jmock.Mock(FishEyeRepository.class);
        FishEyeRepository rep1 = (FishEyeRepository) mockFishEyeRepository.proxy();
        org.jmock.Mock mockFishEyeRepository2 = new org.jmock.Mock(FishEyeRepository.class);
        FishEyeRepository rep2 = (FishEyeRepository) mockFishEyeRepository2.proxy();

        mockFishEyeRepository.expects(once()).method("getInstance").withNoArguments().will(returnValue(instance1));
        mockFishEyeRepository2.expects(once()).method("getInstance").withNoArguments().will(returnValue(instance2));

        List repList = EasyList.build(rep1, rep2);
        // Two repositories, both backed by Crucible instances.
        Mockito.when(fishEyeManager.getRepositoriesForProject(Mockito.eq(PROJECT_KEY))).thenReturn(repList);

        // Both pass the filter, so the expected list equals the full list; a differing list would
        // match no stub, the stub would return null and the assertion would fail.
        List expectedList = repList;
        Mockito.when(fishEyeManager.resolveFishEyeBaseUrl(Mockito.eq(expectedList))).thenReturn(FAKE_FISHEYE_URL);

        // webResourceManager is passed as null here, so these tests expect resolveCrucibleBaseUrl
        // to run without touching it.
        crucibleProjectTabPanel = new CrucibleProjectTabPanel(fishEyeManager, reviewManager, issueManager,
                jiraAuthenticationContext, null, fishEyeConfig,
                null, showPanelHelper, velocityRequestContextFactory, errorBeanUtils, softwareLicenseVerifier)
        {};

        assertEquals(FAKE_FISHEYE_URL, crucibleProjectTabPanel.resolveCrucibleBaseUrl(project));

    }

    /**
     * Both instances report isCru false, so the filtered list must be empty rather than falling
     * back to all repositories.
     */
    public void testResolveCrucibleBaseUrlAllFishEyeInstances()
    {

        org.jmock.Mock mockFishEyeInstance = new org.jmock.Mock(FishEyeInstance.class);
        FishEyeInstance instance1 = (FishEyeInstance) mockFishEyeInstance.proxy();
        org.jmock.Mock mockFishEyeInstance2 = new org.jmock.Mock(FishEyeInstance.class);
        FishEyeInstance instance2 = (FishEyeInstance) mockFishEyeInstance2.proxy();

        mockFishEyeInstance.expects(once()).method("isCru").withNoArguments().will(returnValue(false));
        mockFishEyeInstance2.expects(once()).method("isCru").withNoArguments().will(returnValue(false));

        org.jmock.Mock mockFishEyeRepository = new org.jmock.Mock(FishEyeRepository.class);
        FishEyeRepository rep1 = (FishEyeRepository) mockFishEyeRepository.proxy();
        org.jmock.Mock mockFishEyeRepository2 = new org.jmock.Mock(FishEyeRepository.class);
        FishEyeRepository rep2 = (FishEyeRepository) mockFishEyeRepository2.proxy();

        mockFishEyeRepository.expects(once()).method("getInstance").withNoArguments().will(returnValue(instance1));
        mockFishEyeRepository2.expects(once()).method("getInstance").withNoArguments().will(returnValue(instance2));

        List repList = EasyList.build(rep1, rep2);
        Mockito.when(fishEyeManager.getRepositoriesForProject(Mockito.eq(PROJECT_KEY))).thenReturn(repList);

        List expectedList = Collections.EMPTY_LIST;
        Mockito.when(fishEyeManager.resolveFishEyeBaseUrl(Mockito.eq(expectedList))).thenReturn(FAKE_FISHEYE_URL);

        crucibleProjectTabPanel = new CrucibleProjectTabPanel(fishEyeManager, reviewManager, issueManager,
                jiraAuthenticationContext, null, fishEyeConfig,
                null, showPanelHelper, velocityRequestContextFactory, errorBeanUtils, softwareLicenseVerifier)
        {};

        assertEquals(FAKE_FISHEYE_URL, crucibleProjectTabPanel.resolveCrucibleBaseUrl(project));

    }

    /**
     * Mixed case: rep1 (isCru false) is dropped and rep2 (isCru true) is kept, so
     * resolveFishEyeBaseUrl is expected with the one-element list [rep2].
     */
    public void testResolveCrucibleBaseUrlFishEyeAndCrucibleInstances()
    {

        org.jmock.Mock mockFishEyeInstance = new org.jmock.Mock(FishEyeInstance.class);
        FishEyeInstance instance1 = (FishEyeInstance) mockFishEyeInstance.proxy();
        org.jmock.Mock mockFishEyeInstance2 = new org.jmock.Mock(FishEyeInstance.class);
        FishEyeInstance instance2 = (FishEyeInstance) mockFishEyeInstance2.proxy();

        mockFishEyeInstance.expects(once()).method("isCru").withNoArguments().will(returnValue(false));
        mockFishEyeInstance2.expects(once()).method("isCru").withNoArguments().will(returnValue(true));

        org.jmock.Mock mockFishEyeRepository = new org.jmock.Mock(FishEyeRepository.class);
        FishEyeRepository rep1 = (FishEyeRepository) mockFishEyeRepository.proxy();
        org.jmock.Mock mockFishEyeRepository2 = new org.jmock.Mock(FishEyeRepository.class);
        FishEyeRepository rep2 = (FishEyeRepository) mockFishEyeRepository2.proxy();

        mockFishEyeRepository.expects(once()).method("getInstance").withNoArguments().will(returnValue(instance1));
        mockFishEyeRepository2.expects(once()).method("getInstance").withNoArguments().will(returnValue(instance2));

        List repList = EasyList.build(rep1, rep2);
        Mockito.when(fishEyeManager.getRepositoriesForProject(Mockito.eq(PROJECT_KEY))).thenReturn(repList);

        // List.equals compares elements in order, so the filter must keep exactly rep2.
        List expectedList = EasyList.build(rep2);
        Mockito.when(fishEyeManager.resolveFishEyeBaseUrl(Mockito.eq(expectedList))).thenReturn(FAKE_FISHEYE_URL);

        crucibleProjectTabPanel = new CrucibleProjectTabPanel(fishEyeManager, reviewManager, issueManager,
                jiraAuthenticationContext, null, fishEyeConfig,
                null, showPanelHelper, velocityRequestContextFactory, errorBeanUtils, softwareLicenseVerifier)
        {};

        assertEquals(FAKE_FISHEYE_URL, crucibleProjectTabPanel.resolveCrucibleBaseUrl(project));

    }

    /**
     * No repositories configured: no instance is queried, and an empty list still reaches
     * resolveFishEyeBaseUrl, whose answer is returned unchanged.
     */
    public void testResolveCrucibleBaseUrlNoConfiguredRepositores()
    {

        Mockito.when(fishEyeManager.getRepositoriesForProject(Mockito.eq(PROJECT_KEY))).thenReturn(Collections.EMPTY_LIST);

        List expectedList = Collections.EMPTY_LIST;
        Mockito.when(fishEyeManager.resolveFishEyeBaseUrl(Mockito.eq(expectedList))).thenReturn(FAKE_FISHEYE_URL);

        crucibleProjectTabPanel = new CrucibleProjectTabPanel(fishEyeManager, reviewManager, issueManager,
                jiraAuthenticationContext, null, fishEyeConfig,
                null, showPanelHelper, velocityRequestContextFactory, errorBeanUtils, softwareLicenseVerifier)
        {};

        assertEquals(FAKE_FISHEYE_URL,crucibleProjectTabPanel.resolveCrucibleBaseUrl(project));

    }

    /**
     * Concrete descriptor with a public no-argument constructor; setUp mocks this class rather
     * than the interface. It passes null and the legacy module factory to the parent constructor.
     */
    public static class TestProjectTabPanelModuleDescriptor extends ProjectTabPanelModuleDescriptorImpl
    {
        public TestProjectTabPanelModuleDescriptor()
        {
            super(null, ModuleFactory.LEGACY_MODULE_FACTORY);
        }
    }
}
