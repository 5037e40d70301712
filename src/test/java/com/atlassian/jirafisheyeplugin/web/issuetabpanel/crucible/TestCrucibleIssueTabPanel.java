/*
 * Checks how CrucibleIssueTabPanel turns review lookups into tab actions, decides whether the
 * panel is shown, orders review actions by key, and merges in reviews found under an issue's old
 * keys. The test mixes two mocking styles: jMock Mock objects, whose proxies fail on any call that
 * has no expectation set, and Mockito mocks filled in by initMocks, which return defaults for
 * unstubbed calls. setUp builds every proxy the panel needs before creating it. The panel subclass
 * returns i18n keys unchanged, so the assertions compare against raw keys such as
 * "crucible.issue.tab.no.reviews".
 */
package com.atlassian.jirafisheyeplugin.web.issuetabpanel.crucible;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.tabpanels.GenericMessageAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.MockApplicationUser;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewImpl;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewList;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.domain.fisheye.SourceErrorReport;
import com.atlassian.jirafisheyeplugin.domain.jira.IssueHelper;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.web.ShowPanelHelper;
import com.atlassian.jirafisheyeplugin.web.errorbeans.ErrorBeanUtils;
import com.atlassian.jirafisheyeplugin.web.issuetabpanel.fisheye.ViewRepositoryErrorsAction;
import com.atlassian.jirafisheyeplugin.web.issuetabpanel.generic.SimpleGenericMessageAction;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.SetUtils;
import org.assertj.core.api.Assertions;
import org.assertj.core.api.InstanceOfAssertFactories;
import org.jmock.Mock;
import org.jmock.core.Constraint;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class TestCrucibleIssueTabPanel extends AbstractFishEyePluginTest {
    private static final String PROJECT_KEY = "TST";
    /**
     * Mockito mock; setUp stubs it to allow every project and any user, so only the license test
     * reaches the hidden-panel path.
     */
    private final SoftwareLicenseVerifier softwareLicenseVerifier = org.mockito.Mockito.mock(SoftwareLicenseVerifier.class);
    /**
     * Fixed reviews with distinct keys, used by the addOldReviews tests, where both the order and
     * the membership of the merged list are asserted.
     */
    private final Review R_1 = new ReviewImpl("TST-10", "A test review", "Kinda like a test review", "test", 1, "http://crucible/");
    private final Review R_2 = new ReviewImpl("BOX-1337", "Another test review", "Kinda like a test review", "test2", 2, "http://anothercrucible/");
    private final Review R_3 = new ReviewImpl("SHERPA-85", "Yet another test review", "Kinda like a test review", "test3", 0, "http://crucible/");
    private final Review R_4 = new ReviewImpl("VODA-18", "Again, a test review", "Kinda like a test review", "test4",1, "http://anothercrucible/");

    /**
     * Each jMock pair holds the Mock, where expectations are set, and its proxy, which is what the
     * panel receives.
     */
    private Mock mockFishEyeManager;
    private FishEyeManager fishEyeManager;

    private Mock mockReviewManager;
    private ReviewManager reviewManager;

    Mock mockFishEyeConfig;
    FishEyeConfig fishEyeConfig;

    private Mock mockJiraAuthenticationContext;
    private JiraAuthenticationContext jiraAuthenticationContext;

    private CrucibleIssueTabPanel crucibleIssueTabPanel;

    /**
     * Populated by MockitoAnnotations.initMocks in setUp; unstubbed methods return null, zero or
     * false.
     */
    @org.mockito.Mock
    private FishEyeRepository fishEyeRepository;
    
    @org.mockito.Mock
    private FishEyeInstance fishEyeInstance;

    @org.mockito.Mock
    private IssueHelper issueHelper;

    @org.mockito.Mock
    private Issue issue;

    private Mock mockProject;
    private Project project;

    private Mock mockReview;
    private Review review;

    private Mock mockWebResourceManager;
    private WebResourceManager webResourceManager;

    private Mock mockShowPanelHelper;
    private ShowPanelHelper showPanelHelper;

    private Mock mockVelocityRequestContextFactory;
    private VelocityRequestContextFactory velocityRequestContextFactory;

    private Mock mockVelocityRequestContext;
    private VelocityRequestContext velocityRequestContext;

    @org.mockito.Mock
    private ErrorBeanUtils errorBeanUtils;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // Must run before createCrucibleIssueTabPanel, because issueHelper and errorBeanUtils are
        // passed to the constructor and would still be null otherwise.
        MockitoAnnotations.initMocks(this);

        mockFishEyeConfig = new Mock(FishEyeConfig.class);
        fishEyeConfig = (FishEyeConfig) mockFishEyeConfig.proxy();

        mockFishEyeManager = new Mock(FishEyeManager.class);
        fishEyeManager = (FishEyeManager) mockFishEyeManager.proxy();

        mockReviewManager = new Mock(ReviewManager.class);
        reviewManager = (ReviewManager) mockReviewManager.proxy();

        mockJiraAuthenticationContext = new Mock(JiraAuthenticationContext.class);
        jiraAuthenticationContext = (JiraAuthenticationContext) mockJiraAuthenticationContext.proxy();

        mockWebResourceManager = new Mock(WebResourceManager.class);
        webResourceManager = (WebResourceManager)mockWebResourceManager.proxy();

        mockShowPanelHelper = new Mock(ShowPanelHelper.class);
        showPanelHelper = (ShowPanelHelper)mockShowPanelHelper.proxy();

        mockVelocityRequestContext = new Mock(VelocityRequestContext.class);
        velocityRequestContext = (VelocityRequestContext)mockVelocityRequestContext.proxy();

        mockVelocityRequestContextFactory = new Mock(VelocityRequestContextFactory.class);
        velocityRequestContextFactory = (VelocityRequestContextFactory)mockVelocityRequestContextFactory.proxy();

        // The panel is built after all the service proxies it takes exist; the project and review
        // proxies below are only used by the tests.
        crucibleIssueTabPanel = createCrucibleIssueTabPanel();

        mockProject = new Mock(Project.class);
        project = (Project) mockProject.proxy();

        mockReview = new Mock(Review.class);
        review = (Review) mockReview.proxy();

        // nullable is needed because most tests pass a null user in ShowPanelRequest, and an
        // any(ApplicationUser.class) matcher would not match null.
        Mockito.when(softwareLicenseVerifier.isAllowedForSoftwareUsers(ArgumentMatchers.any(Project.class), ArgumentMatchers.nullable(ApplicationUser.class))).thenReturn(true);
    }

    private CrucibleIssueTabPanel createCrucibleIssueTabPanel() {
        // The fifth constructor argument is passed as null; the anonymous subclass replaces text
        // lookup and message-action creation.
        return new CrucibleIssueTabPanel(fishEyeManager,
                reviewManager,
                jiraAuthenticationContext,
                issueHelper,
                null,
                fishEyeConfig,
                webResourceManager,
                showPanelHelper,
                velocityRequestContextFactory,
                errorBeanUtils,
                softwareLicenseVerifier) {
            // Returning the key itself lets tests assert on i18n keys without a resource bundle.
            protected String getText(String key) { return key; }
            // SimpleGenericMessageAction exposes getMessageText, which the assertions read.
            protected GenericMessageAction getGenericMessageAction(final String text) {
                return new SimpleGenericMessageAction(text);
            }
        };
    }


    /**
     * An empty review list with no errors yields exactly one message action carrying the
     * no-reviews key.
     */
    public void testGetActionsWhenThereAreNoReviews() {
        mockReviewManager.expects(once()).method("getReviewsForIssue").with(same(issue)).will(returnValue(new ReviewList(Collections.emptyList())));
        Mockito.when(issue.getKey()).thenReturn("TST-1");

        final List<IssueAction> actions = crucibleIssueTabPanel.createActions(issue, null);

        Assertions.assertThat(actions).hasSize(1)
                .first().asInstanceOf(InstanceOfAssertFactories.type(SimpleGenericMessageAction.class))
                .extracting(SimpleGenericMessageAction::getMessageText).isEqualTo("crucible.issue.tab.no.reviews");
    }

    /**
     * With no reviews and one repository error, the error action comes first and the no-reviews
     * message second.
     */
    public void testGetActionsWhenThereAreNoReviewsAndOneRepositoryError() {
        Mockito.when(fishEyeInstance.getName()).thenReturn("testinstance");
        Mockito.when(fishEyeInstance.getUrl()).thenReturn("http://testurl");

        Mockito.when(fishEyeRepository.getName()).thenReturn("testrep");
        Mockito.when(fishEyeRepository.getInstance()).thenReturn(fishEyeInstance);
        Mockito.when(issue.getKey()).thenReturn("TST-1");
        // The second constructor argument carries per-repository error reports alongside the
        // reviews.
        final ReviewList reviewList = new ReviewList(Collections.emptyList(), Collections.singletonList(new SourceErrorReport(fishEyeRepository, "test error message")));
        mockReviewManager.expects(once()).method("getReviewsForIssue").with(same(issue)).will(returnValue(reviewList));
        // Building the repository errors action reads the canonical base URL, so the request
        // context must be prepared.
        prepareVelocityRequestContext("http://localhost:8090/jira");

        final List<IssueAction> actions = crucibleIssueTabPanel.createActions(issue, null);

        Assertions.assertThat(actions).hasSize(2)
                .element(0).isInstanceOf(ViewRepositoryErrorsAction.class);

        Assertions.assertThat(actions)
                .element(1).asInstanceOf(InstanceOfAssertFactories.type(SimpleGenericMessageAction.class))
                .extracting(SimpleGenericMessageAction::getMessageText).isEqualTo("crucible.issue.tab.no.reviews");
    }

    /**
     * The exception's own message, "Fake IllegalStateException", becomes the single message
     * action; issue.getKey is not stubbed, since it is not needed on this path.
     */
    public void testGetActionsWhenFisheyeManagerThrowsIllegalStateException() {
        mockReviewManager.expects(once()).method("getReviewsForIssue").with(same(issue)).will(throwException(new IllegalStateException("Fake IllegalStateException")));

        final List<IssueAction> actions = crucibleIssueTabPanel.createActions(issue, null);

        Assertions.assertThat(actions).hasSize(1)
                .first().asInstanceOf(InstanceOfAssertFactories.type(SimpleGenericMessageAction.class))
                .extracting(SimpleGenericMessageAction::getMessageText).isEqualTo("Fake IllegalStateException");
    }

    public void testGetActionsWhenFisheyeManagerReturnsOnlyOneReview() {
        // Building a review action reads the wiki-rendering flag once; the jMock proxy would fail
        // the test if it were read without this expectation.
        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(false));

        mockReviewManager.expects(once()).method("getReviewsForIssue").with(same(issue)).will(returnValue(new ReviewList(Collections.singletonList(review))));
        Mockito.when(issue.getKey()).thenReturn("TST-1");

        final List<IssueAction> actions = crucibleIssueTabPanel.createActions(issue, null);

        Assertions.assertThat(actions).hasSize(1)
                .first().asInstanceOf(InstanceOfAssertFactories.type(CrucibleReviewAction.class))
                .extracting(CrucibleReviewAction::getReview).isEqualTo(review);
    }

    /**
     * One review plus one repository error gives two actions: the errors action first, then the
     * review action.
     */
    public void testGetActionsWhenFisheyeManagerReturnsOnlyOneReviewAndOneRepositoryError() {
        Mockito.when(fishEyeInstance.getName()).thenReturn("testinstance");
        Mockito.when(fishEyeInstance.getUrl()).thenReturn("http://testurl");

        Mockito.when(fishEyeRepository.getName()).thenReturn("testrep");
        Mockito.when(fishEyeRepository.getInstance()).thenReturn(fishEyeInstance);
        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(false));

        final ReviewList reviewList = new ReviewList(Collections.singletonList(review), Collections.singletonList(new SourceErrorReport(fishEyeRepository, "test error message")));
        mockReviewManager.expects(once()).method("getReviewsForIssue").with(same(issue)).will(returnValue(reviewList));
        Mockito.when(issue.getKey()).thenReturn("TST-1");
        prepareVelocityRequestContext("http://localhost:8090/jira");

        final List<IssueAction> actions = crucibleIssueTabPanel.createActions(issue, null);

        Assertions.assertThat(actions).hasSize(2)
                .element(0).isInstanceOf(ViewRepositoryErrorsAction.class);

        Assertions.assertThat(actions)
                .element(1).asInstanceOf(InstanceOfAssertFactories.type(CrucibleReviewAction.class))
                .extracting(CrucibleReviewAction::getReview).isEqualTo(review);
    }

    /**
     * Crucible is disabled here, so showPanel must return false; the helper expectations also
     * allow hasNoSummary to be queried.
     */
    public void testShowPanelWhenCrucibleIntegrationIsNotEnabled()
    {
        initShowPanelMockExpectations(false, true, false);
        mockFishEyeManager.expects(once()).method("hasNoSummary").withNoArguments().will(returnValue(false));

        // Ask crucibleIssueTabPanel if it should show up
        assertFalse(crucibleIssueTabPanel.showPanel(new ShowPanelRequest(issue, null)));
    }

    /**
     * Crucible is enabled but the global config is invalid and the helper returns false, so the
     * panel stays hidden.
     */
    public void testShowPanelWhenFisheyeManagerReportsNoValidConfigurationAndNoPreviewPermissions()
    {
        initShowPanelMockExpectations(true, false, false);

        // Ask crucibleIssueTabPanel if it should show up
        assertFalse(crucibleIssueTabPanel.showPanel(new ShowPanelRequest(issue, null)));
    }

    /**
     * With every flag true and hasNoSummary true, the helper's true result makes the panel
     * visible.
     */
    public void testShowPanelWhenFisheyeManagerReportsNoValidConfiguration()
    {
        initShowPanelMockExpectations(true, true, true );

        mockFishEyeManager.expects(once()).method("hasNoSummary").withNoArguments().will(returnValue(true));

        // Ask crucibleIssueTabPanel if it should show up
        assertTrue(crucibleIssueTabPanel.showPanel(new ShowPanelRequest(issue, null)));
    }

    /**
     * Sets the expectations for one showPanel call: the issue's project key is TST,
     * Crucible-enabled and valid-config answers come from the flags, and showIssuePanel is
     * expected with the same showIssuePanel flag as its sixth argument and returns that flag.
     * eq(null) matches the null user the tests pass.
     */
    private void initShowPanelMockExpectations(boolean crucibleEnabled, boolean hasValidConfig, boolean showIssuePanel)
    {
        // Mock the issue project being TST
        Mockito.when(issue.getProjectObject()).thenReturn(project);
        mockProject.expects(once()).method("getKey").withNoArguments().will(returnValue(PROJECT_KEY));

        // Mock the crucible state
        mockFishEyeManager.expects(once()).method("isCrucibleEnabled").with(eq(project)).will(returnValue(crucibleEnabled));

        // Mock the global FishEye config state
        mockFishEyeManager.expects(once()).method("hasValidConfig").withNoArguments().will(returnValue(hasValidConfig));
        // The constraints must be in the same order as the parameters of showIssuePanel, or the
        // expectation will not match.
        mockShowPanelHelper.expects(once()).method("showIssuePanel").with(new Constraint[]{
            eq(issue),
            eq(null),
            eq(fishEyeManager),
            eq(fishEyeConfig), eq(PROJECT_KEY),
            eq(showIssuePanel), eq(ShowPanelHelper.PageType.ISSUE_TAB_CRU)})
           .will(returnValue(showIssuePanel));
    }


    /**
     * Keys are ordered by their numeric part: plain string order would put CR-10 and CR-111 before
     * CR-2, whereas the expected order is CR-2, CR-5, CR-7, CR-10, CR-15, CR-23, CR-111.
     */
    public void testReviewActionComparator() {
        final List<CrucibleReviewAction> reviewActions = Stream.of("CR-10", "CR-23", "CR-15", "CR-5", "CR-2", "CR-111", "CR-7")
                .map(this::genReviewAction)
                .collect(Collectors.toList());
        final Comparator<IssueAction> comparator = new CrucibleIssueTabPanel.ReviewActionComparator();
        reviewActions.sort(comparator);

        Assertions.assertThat(reviewActions)
                .extracting(reviewAction -> reviewAction.getReview())
                .extracting(review -> review.getId())
                .containsExactly(new String[]{"CR-2", "CR-5", "CR-7", "CR-10", "CR-15", "CR-23", "CR-111"});
    }

    /**
     * Only the review key is meaningful to the comparator; the other review fields and the
     * action's last three arguments are null.
     */
    private CrucibleReviewAction genReviewAction(final String key) {
        final Review review = new ReviewImpl(key, null, null, null, 3, null);
        return new CrucibleReviewAction(review,
                null, null, null);
    }

    /**
     * With no old keys, the list stays R_1, R_2; the review manager has no expectation set, so any
     * lookup would fail the test.
     */
    public void testAddOldIssueReviewsNoOldKeys()
    {
        final Long issueId = 1234L;
        final ReviewList reviews = new ReviewList(Lists.newArrayList(R_1, R_2));
        final CrucibleIssueTabPanel panel = createCrucibleIssueTabPanel();
        Mockito.when(issue.getId()).thenReturn(issueId);
        Mockito.when(issueHelper.getOldIssueKeys(issueId)).thenReturn(SetUtils.emptySet());

        panel.addOldReviews(issue, reviews);
        final Collection<Review> updated = reviews.getReviews();

        Assertions.assertThat(updated).containsExactly(R_1, R_2);
    }

    /**
     * Each old key triggers one lookup, but empty results leave the list unchanged.
     */
    public void testAddOldIssueReviewsOldKeysButNoOldReviews()
    {
        final Long issueId = 1234L;
        final ReviewList reviews = new ReviewList(Lists.newArrayList(R_1, R_2));
        final CrucibleIssueTabPanel panel = createCrucibleIssueTabPanel();
        Mockito.when(issue.getId()).thenReturn(issueId);
        Mockito.when(issueHelper.getOldIssueKeys(issueId)).thenReturn(ImmutableList.of("BRB-15", "TST-5"));
        // The second argument is the key's prefix before the dash: "BRB-15" gives "BRB".
        mockReviewManager.expects(once()).method("getReviewsForIssue").with(eq("BRB-15"), eq("BRB")).will(returnValue(new ReviewList(Collections.emptyList(), Collections.emptyList())));
        mockReviewManager.expects(once()).method("getReviewsForIssue").with(eq("TST-5"), eq("TST")).will(returnValue(new ReviewList(Collections.emptyList(), Collections.emptyList())));
        
        panel.addOldReviews(issue, reviews);
        final Collection<Review> updated = reviews.getReviews();

        Assertions.assertThat(updated).containsExactly(R_1, R_2);
    }

    /**
     * Reviews from old keys are appended after the existing ones, in the order the old keys are
     * listed: R_3 from BRB-15, then R_4 from TST-5.
     */
    public void testAddOldIssueReviewsOldReviewsExist()
    {
        final Long issueId = 1234L;
        final CrucibleIssueTabPanel panel = createCrucibleIssueTabPanel();
        final ReviewList reviews = new ReviewList(Lists.newArrayList(R_1, R_2));
        Mockito.when(issue.getId()).thenReturn(issueId);
        Mockito.when(issueHelper.getOldIssueKeys(issueId)).thenReturn(ImmutableList.of("BRB-15", "TST-5"));
        mockReviewManager.expects(once()).method("getReviewsForIssue").with(eq("BRB-15"), eq("BRB")).will(returnValue(new ReviewList(Collections.singletonList(R_3), Collections.emptyList())));
        mockReviewManager.expects(once()).method("getReviewsForIssue").with(eq("TST-5"), eq("TST")).will(returnValue(new ReviewList(Collections.singletonList(R_4), Collections.emptyList())));

        panel.addOldReviews(issue, reviews);
        final Collection<Review> updated = reviews.getReviews();

        Assertions.assertThat(updated).containsExactly(R_1, R_2, R_3, R_4);
    }

    /**
     * Reviews already present are not added twice: BRB-15 returns R_1, R_2, R_3, of which only R_3
     * is new, and TST-5 adds nothing, giving R_1, R_2, R_3.
     */
    public void testAddOldIssueReviewsOldKeysAndOldReviewsDuplicateReferences()
    {
        final Long issueId = 1234L;
        final CrucibleIssueTabPanel panel = createCrucibleIssueTabPanel();
        final ReviewList reviews = new ReviewList(Lists.newArrayList(R_1, R_2));
        Mockito.when(issue.getId()).thenReturn(issueId);
        Mockito.when(issueHelper.getOldIssueKeys(issueId)).thenReturn(ImmutableList.of("BRB-15", "TST-5"));
        mockReviewManager.expects(once()).method("getReviewsForIssue").with(eq("BRB-15"), eq("BRB")).will(returnValue(new ReviewList(Lists.newArrayList(R_1, R_2, R_3), Collections.emptyList())));
        mockReviewManager.expects(once()).method("getReviewsForIssue").with(eq("TST-5"), eq("TST")).will(returnValue(new ReviewList(Lists.newArrayList(R_2, R_3), Collections.emptyList())));

        panel.addOldReviews(issue, reviews);
        final Collection<Review> updated = reviews.getReviews();

        Assertions.assertThat(updated).containsExactly(R_1, R_2, R_3);
    }

    /**
     * No jMock expectations are set here, so a call to the FishEye manager, the project key or the
     * show-panel helper would fail the test; the panel must therefore refuse on the license check
     * before any of those calls.
     */
    public void testShouldBeHiddenIfNoDevtoolsLicense() {
        final MockApplicationUser user = new MockApplicationUser("user");
        Mockito.when(issue.getProjectObject()).thenReturn(project);
        Mockito.when(softwareLicenseVerifier.isAllowedForSoftwareUsers(project, user)).thenReturn(false);

        final boolean showPanel = crucibleIssueTabPanel.showPanel(new ShowPanelRequest(issue, user));

        Assertions.assertThat(showPanel).isFalse();
    }

    /**
     * Expects exactly one read of the base URL and one request for the Jira request context, which
     * the repository errors action uses.
     */
    private void prepareVelocityRequestContext(final String canonicalBaseUrl)
    {
        mockVelocityRequestContext.expects(once()).method("getCanonicalBaseUrl").will(returnValue(canonicalBaseUrl));
        mockVelocityRequestContextFactory.expects(once()).method("getJiraVelocityRequestContext").will(returnValue(velocityRequestContext));
    }
}
