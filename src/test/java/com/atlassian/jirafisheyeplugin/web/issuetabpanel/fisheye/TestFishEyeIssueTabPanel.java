/*
 * Unit tests for FishEyeIssueTabPanel that drive createActions, showPanel, addOldChangesets,
 * isAllChangesetsFromSameCrucibleInstance and inferFishEyeInstance against a mix of jMock 1
 * proxies and Mockito mocks. setUp builds a fresh proxy for every collaborator before each test
 * and then constructs the panel through createFishEyeIssueTabPanel, whose subclass returns message
 * keys verbatim and can stub out the old-key changeset lookup. Each test first registers the exact
 * calls it expects on the jMock side, then checks the number, order and content of the returned
 * actions or the boolean result. The shared isAddOldChangesetsCalled flag is reset in setUp and
 * read after createActions to see whether the moved-issue search ran.
 */
package com.atlassian.jirafisheyeplugin.web.issuetabpanel.fisheye;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.tabpanels.GenericMessageAction;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.MockApplicationUser;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ChangeSetManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ChangeSets;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Changeset;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.domain.fisheye.SourceErrorReport;
import com.atlassian.jirafisheyeplugin.domain.jira.IssueHelper;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.stash.CommitSearchResults;
import com.atlassian.jirafisheyeplugin.stash.StashCommitService;
import com.atlassian.jirafisheyeplugin.web.ShowPanelHelper;
import com.atlassian.jirafisheyeplugin.web.errorbeans.ErrorBeanUtils;
import com.atlassian.jirafisheyeplugin.web.issuetabpanel.generic.SimpleGenericMessageAction;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jmock.Mock;
import org.jmock.core.Constraint;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

/**
 * The jMock helpers used unqualified below (once, atLeastOnce, eq, same, returnValue,
 * throwException) come from this class's test base, since nothing imports them statically.
 */
public class TestFishEyeIssueTabPanel extends AbstractFishEyePluginTest {

    /**
     * CS_1 and CS_1_DUPE, like CS_2 and CS_2_DUPE, are separate objects built from identical
     * arguments, so the duplicate merge test checks that changesets are matched by their values
     * and not by reference.
     */
    private static final Changeset CS_1 = new Changeset("rep01", "1", "http://fisheye/", false, "branch");
    private static final Changeset CS_1_DUPE = new Changeset("rep01", "1", "http://fisheye/", false, "branch");
    private static final Changeset CS_2 = new Changeset("rep01", "2", "http://fisheye/", false, "branch");
    private static final Changeset CS_2_DUPE = new Changeset("rep01", "2", "http://fisheye/", false, "branch");
    /**
     * CS_3 and CS_4 reuse the revision ids of CS_1 and CS_2 but sit in rep02 under another base
     * URL, so merging must keep them as distinct entries; the old-changesets test expects 4 in
     * total.
     */
    private static final Changeset CS_3 = new Changeset("rep02", "1", "http://anotherfisheye/", false, "branch");
    private static final Changeset CS_4 = new Changeset("rep02", "2", "http://anotherfisheye/", false, "branch");

    /**
     * Key that the showPanel helpers make the project proxy return and then require to be passed
     * on unchanged to ShowPanelHelper.showIssuePanel.
     */
    private static final String PROJECT_KEY = "TST";

    /**
     * setUp stubs this mock to allow any project and user, so only the license test, which restubs
     * it to false for one exact pair, sees the panel hidden by the license check.
     */
    private final SoftwareLicenseVerifier softwareLicenseVerifier = Mockito.mock(SoftwareLicenseVerifier.class);

    /**
     * This is the fishEyeManager that will be injected into our issue tab panel
     */
    private Mock        mockFishEyeManager;
    private FishEyeManager fishEyeManager;

    private Mock        mockChangeSetManager;
    private ChangeSetManager changeSetManager;

    private Mock        mockReviewManager;
    private ReviewManager reviewManager;

    private Mock        mockFishEyeConfig;
    private FishEyeConfig fishEyeConfig;

    private Mock        mockJiraAuthenticationContext;
    private JiraAuthenticationContext jiraAuthenticationContext;

    /**
     * Panel under test, built in setUp with addOldChangesets stubbed; the addOldChangesets tests
     * build their own unstubbed instance instead of using this one.
     */
    private FishEyeIssueTabPanel fishEyeIssueTabPanel;

    /**
     * Fields carrying Mockito's annotation are filled by MockitoAnnotations.initMocks in setUp;
     * unstubbed calls on them return null, false or zero instead of failing, unlike calls on the
     * jMock proxies.
     */
    @org.mockito.Mock
    private PluginAccessor pluginAccessor;

    private Mock mockIssueHelper;
    private IssueHelper issueHelper;

    /**
     * Each test stubs only the getters of this mock that its path reads (key, id, project); jMock
     * expectations elsewhere match this exact instance through eq or same.
     */
    @org.mockito.Mock
    private Issue issue;

    private Mock mockReview;
    private Review review;

    private Mock mockProject;
    private Project project;

    /**
     * Repository and instance mocks feed SourceErrorReport and the summary index; tests stub their
     * name and URL getters before the panel reads them.
     */
    @org.mockito.Mock
    private FishEyeRepository fishEyeRepository;

    @org.mockito.Mock
    private FishEyeInstance fishEyeInstance;

    /**
     * Store consulted by inferFishEyeInstance; setUp makes getDefaultFishEyeInstance return
     * fishEyeInstance, and the inference tests either rely on that or replace it.
     */
    @org.mockito.Mock
    private FishEyeInstanceStore fishEyeInstanceStore;

    private Mock mockWebResourceManager;
    private WebResourceManager webResourceManager;

    /**
     * In the showPanel tests the value returned by this proxy's showIssuePanel decides what
     * showPanel returns.
     */
    private Mock mockShowPanelHelper;
    private ShowPanelHelper showPanelHelper;

    Mock          mockFishEyeInstance2;
    FishEyeInstance fishEyeInstance2;

    Mock          mockFishEyeInstance3;
    FishEyeInstance fishEyeInstance3;

    // Set and reset per test so we know if addOldChangesets was called or not
    private boolean isAddOldChangesetsCalled;

    /**
     * Only touched on the repository error path, where each test expects exactly one
     * getJiraVelocityRequestContext call and one getCanonicalBaseUrl call.
     */
    Mock mockVelocityRequestContextFactory;
    VelocityRequestContextFactory velocityRequestContextFactory;

    Mock mockVelocityRequestContext;
    VelocityRequestContext velocityRequestContext;

    /**
     * Every createActions test registers a findCommits expectation on this proxy through
     * initStashCommitServiceMock; the showPanel tests use its isConfigured and hasNoSummary
     * instead.
     */
    Mock mockStashCommitService;
    StashCommitService stashCommitService;

    @org.mockito.Mock
    private ErrorBeanUtils errorBeanUtils;

    private final boolean isNoAjax = false;

    /**
     * Order matters: the super call comes first, initMocks must run before any Mockito stubbing,
     * and the panel is created only after every jMock proxy it receives exists, because
     * createFishEyeIssueTabPanel reads the current field values.
     */
    protected void setUp() throws Exception {
        super.setUp();
        MockitoAnnotations.initMocks(this);
        // Reset before each test so a test that never reaches addOldChangesets reads false.
        isAddOldChangesetsCalled = false;

        mockFishEyeInstance2 = new Mock(FishEyeInstance.class);
        fishEyeInstance2 = (FishEyeInstance) mockFishEyeInstance2.proxy();

        mockFishEyeInstance3 = new Mock(FishEyeInstance.class);
        fishEyeInstance3 = (FishEyeInstance) mockFishEyeInstance3.proxy();

        mockFishEyeManager = new Mock(FishEyeManager.class);
        fishEyeManager = (FishEyeManager) mockFishEyeManager.proxy();

        mockChangeSetManager = new Mock(ChangeSetManager.class);
        changeSetManager = (ChangeSetManager) mockChangeSetManager.proxy();

        mockReviewManager = new Mock(ReviewManager.class);
        reviewManager = (ReviewManager) mockReviewManager.proxy();

        mockIssueHelper = new Mock(IssueHelper.class);
        issueHelper = (IssueHelper) mockIssueHelper.proxy();

        mockFishEyeConfig = new Mock(FishEyeConfig.class);
        fishEyeConfig = (FishEyeConfig) mockFishEyeConfig.proxy();

        mockJiraAuthenticationContext = new Mock(JiraAuthenticationContext.class);
        jiraAuthenticationContext = (JiraAuthenticationContext) mockJiraAuthenticationContext.proxy();

        mockWebResourceManager = new Mock(WebResourceManager.class);
        webResourceManager = (WebResourceManager) mockWebResourceManager.proxy();

        mockShowPanelHelper = new Mock(ShowPanelHelper.class);
        showPanelHelper = (ShowPanelHelper) mockShowPanelHelper.proxy();

        mockVelocityRequestContextFactory = new Mock(VelocityRequestContextFactory.class);
        velocityRequestContextFactory = (VelocityRequestContextFactory) mockVelocityRequestContextFactory.proxy();

        mockVelocityRequestContext = new Mock(VelocityRequestContext.class);
        velocityRequestContext = (VelocityRequestContext) mockVelocityRequestContext.proxy();

        mockStashCommitService = new Mock(StashCommitService.class);
        stashCommitService = (StashCommitService) mockStashCommitService.proxy();

        // Built with true, so addOldChangesets only records the call and adds nothing; the
        // createActions tests therefore need no IssueHelper expectations.
        fishEyeIssueTabPanel = createFishEyeIssueTabPanel(true);

        // The Review and Project proxies can be made after the panel because the constructor does
        // not take them; tests hand them out through issue.getProjectObject and
        // getReviewsForChangeset.
        mockReview = new Mock(Review.class);
        review = (Review) mockReview.proxy();

        mockProject = new Mock(Project.class);
        project = (Project) mockProject.proxy();

        // testInferFishEyeInstanceBaseUrlDoesNotMatch replaces this stub with its own default
        // instance.
        Mockito.when(fishEyeInstanceStore.getDefaultFishEyeInstance()).thenReturn(fishEyeInstance);
        // Lets every showPanel test pass the license check whatever the project or user; anyObject
        // also matches the null user that most tests pass.
        Mockito.when(softwareLicenseVerifier.isAllowedForSoftwareUsers((Project) Matchers.anyObject(), (ApplicationUser) Matchers.anyObject())).thenReturn(true);
    }

    /**
     * Builds the panel from the current collaborator fields inside an anonymous subclass; with
     * stubAddOldChangesets true, addOldChangesets only records the call, with false it records and
     * then runs the real merge.
     */
    private FishEyeIssueTabPanel createFishEyeIssueTabPanel(final boolean stubAddOldChangesets) {
        return new FishEyeIssueTabPanel(
                fishEyeManager,
                changeSetManager,
                reviewManager,
                jiraAuthenticationContext,
                issueHelper,
                null,
                fishEyeInstanceStore,
                fishEyeConfig,
                null,
                webResourceManager,
                showPanelHelper,
                velocityRequestContextFactory,
                errorBeanUtils,
                stashCommitService,
                softwareLicenseVerifier) {
            // Returns the key unchanged so assertions can compare against i18n keys without any
            // resource bundle.
            protected String getText(final String string) {
                return string;
            }

            // Swaps in SimpleGenericMessageAction so tests can read the text back through
            // getMessageText.
            protected GenericMessageAction getGenericMessageAction(final String message) {
                return new SimpleGenericMessageAction(message);
            }

            protected void addOldChangesets(final Issue targetIssue, final ChangeSets changesets) {
                // Record the call so tests can check whether it happened
                isAddOldChangesetsCalled = true;

                // With stubbing off the real merge runs after the flag is set, so the
                // addOldChangesets tests exercise the superclass logic through this same override.
                if (!stubAddOldChangesets) {
                    super.addOldChangesets(targetIssue, changesets);
                }
            }
        };
    }

    /**
     * Makes the Stash search return four empty lists and a count of 0 for this exact issue
     * instance, so the action counts asserted in each test come from the FishEye changesets alone;
     * atLeastOnce allows more than one query.
     */
    private void initStashCommitServiceMock() {
        mockStashCommitService.expects(atLeastOnce()).method("findCommits").with(same(issue)).will(returnValue(new CommitSearchResults(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0)));
    }

    /**
     * With no changesets and moved-issue search on, the panel must call addOldChangesets and,
     * still finding nothing, return one message action carrying the no-commits key.
     */
    public void testGetActionsWhenThereIsNoCommits() {
        initStashCommitServiceMock();

        // Both the changeset list and the summary list are empty, so nothing can be rendered.
        final ChangeSets emptyChangeSets = new ChangeSets(Collections.EMPTY_LIST, Collections.EMPTY_LIST);

        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq(issue)).will(returnValue(emptyChangeSets));

        // The panel must pass the very changeset collection it received and the null user given to
        // createActions; every createActions test stubs the result as false.
        mockFishEyeManager.expects(once()).method("filterByBrowseIssuePermission").with(eq(emptyChangeSets.getChangesets()), eq(null)).will(returnValue(false));

        // true here is what makes the panel call addOldChangesets, which is checked after
        // createActions.
        mockFishEyeConfig.expects(once()).method("isSearchForMovedIssues").will(returnValue(true));

        final List actions = fishEyeIssueTabPanel.createActions(issue, null, true);
        // The stub recorded the call even though it added no changesets, so the message below is
        // still the no-commits one.
        assertTrue(isAddOldChangesetsCalled);
        assertEquals(1, actions.size());
        assertEquals("fisheye.issue.tab.no.commits", ((SimpleGenericMessageAction) actions.get(0)).getMessageText());
    }

    /**
     * Same setup as the previous test except moved-issue search is off: the message stays the same
     * but addOldChangesets is skipped.
     */
    public void testGetActionsWhenThereIsNoCommitsSearchForPreviousChangesetsDisabled() {
        initStashCommitServiceMock();

        final ChangeSets emptyChangeSets = new ChangeSets(Collections.EMPTY_LIST, Collections.EMPTY_LIST);

        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq(issue)).will(returnValue(emptyChangeSets));

        mockFishEyeManager.expects(once()).method("filterByBrowseIssuePermission").with(eq(emptyChangeSets.getChangesets()), eq(null)).will(returnValue(false));

        mockFishEyeConfig.expects(once()).method("isSearchForMovedIssues").will(returnValue(false));

        final List actions = fishEyeIssueTabPanel.createActions(issue, null, true);
        // isSearchForMovedIssues returning false is the only difference from the previous test, so
        // this flag alone gates the old-key lookup.
        assertFalse(isAddOldChangesetsCalled);
        assertEquals(1, actions.size());
        assertEquals("fisheye.issue.tab.no.commits", ((SimpleGenericMessageAction) actions.get(0)).getMessageText());
    }

    /**
     * An error report with no changesets must yield only the error action, not the no-commits
     * message next to it.
     */
    public void testGetActionsWhenThereIsNoCommitsAndOneRepositoryError() {
        initStashCommitServiceMock();

        //We need to have some fisheye repo with error
        Mockito.when(fishEyeInstance.getName()).thenReturn("testinstance");
        Mockito.when(fishEyeInstance.getUrl()).thenReturn("http://testurl");

        Mockito.when(fishEyeRepository.getName()).thenReturn("testrep");
        Mockito.when(fishEyeRepository.getInstance()).thenReturn(fishEyeInstance);

        mockFishEyeConfig.expects(once()).method("isSearchForMovedIssues").will(returnValue(true));

        final ChangeSets emptyChangeSetsWithError = new ChangeSets(Collections.EMPTY_LIST, Collections.EMPTY_LIST);
        // addError attaches a per-repository failure to the result; the error action reads the
        // repository name and its instance's name and URL stubbed above.
        emptyChangeSetsWithError.addError(new SourceErrorReport(fishEyeRepository, "test error message"));

        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq(issue)).will(returnValue(emptyChangeSetsWithError));
        mockFishEyeManager.expects(once()).method("filterByBrowseIssuePermission").with(eq(emptyChangeSetsWithError.getChangesets()), eq(null)).will(returnValue(false));

        // The error path reads the issue key and the JIRA base URL, each through a single call on
        // its context.
        Mockito.when(issue.getKey()).thenReturn("PRJ-1");
        mockVelocityRequestContextFactory.expects(once()).method("getJiraVelocityRequestContext").will(returnValue(velocityRequestContext));
        mockVelocityRequestContext.expects(once()).method("getCanonicalBaseUrl").will(returnValue("http://localhost/jira"));

        final List actions = fishEyeIssueTabPanel.createActions(issue, null, true);

        assertEquals(1, actions.size());
        // The single entry is the error action, which takes the place of the no-commits message.
        assertTrue(actions.get(0) instanceof ViewRepositoryErrorsAction);
    }

    /**
     * One changeset built with true as its fourth argument, no summary entries, and a Review
     * returned for it: the panel must emit a create action followed by a view action carrying that
     * Review list.
     */
    public void testGetActionsWhenChangesetIsNotSummarizedAndWithCrucibleIntegration() {
        initStashCommitServiceMock();

        // The fourth constructor argument true is the case in which the panel queries
        // ReviewManager and offers a create action; the tests with false set no ReviewManager
        // expectation.
        final Changeset changeset = new Changeset("fakeRepository", "1", "fakeUrl", true, "branch");
        final ChangeSets changesets = new ChangeSets(EasyList.build(changeset), Collections.EMPTY_LIST);

        // Returning 1 changeset from getChangesetsForIssue
        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq(issue)).will(returnValue(changesets));

        // Return all changesets when filterByBrowseIssuePermission
        mockFishEyeManager.expects(once()).method("filterByBrowseIssuePermission").with(eq(changesets.getChangesets()), eq(null)).will(returnValue(false));

        // Wiki rendering off; each test that renders at least one changeset expects this call
        // exactly once.
        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(false));
        mockFishEyeConfig.expects(once()).method("isSearchForMovedIssues").will(returnValue(true));

        // Return our Crucible review for this issue from ReviewManager when we try to decorate the changesets
        mockProject.expects(atLeastOnce()).method("getKey").withNoArguments().will(returnValue("TST"));
        // The project comes from the Mockito issue, while its getKey is a jMock expectation that
        // may be called any number of times.
        Mockito.when(issue.getProjectObject()).thenReturn(project);
        Mockito.when(issue.getKey()).thenReturn("TST-1");

        // The lookup must receive the project key, then the changeset id, then its repository, in
        // that order.
        mockReviewManager.expects(once()).method("getReviewsForChangeset").with(eq("TST"), eq(changeset.getCsid()), eq(changeset.getRep())).will(returnValue(EasyList.build(review)));

        // Get our actions. We will have a createReviewActions and a viewAction

        // Return our actions
        final List actions = fishEyeIssueTabPanel.createActions(issue, null, true);
        // One create action for the whole list plus one view action per changeset gives 1 + 1 = 2.
        assertEquals(2, actions.size());

        // There should be a create review actions with our Changeset
        final CreateReviewForIssueChangesetsAction createReviewForIssueChangesetsAction = (CreateReviewForIssueChangesetsAction) actions.get(0);
        assertEquals(EasyList.build(changeset), createReviewForIssueChangesetsAction.getChangesets());

        // There should also be a ViewChangeSetAction for Changeset => reviews
        final ViewChangeSetAction viewChangeSetAction = (ViewChangeSetAction) actions.get(1);
        assertEquals(changeset, viewChangeSetAction.getChangeset());
        assertEquals(EasyList.build(review), viewChangeSetAction.getReviews());
    }

    /**
     * Same as the previous case with a repository error added: the error action comes first, so
     * the create and view actions shift to indexes 1 and 2.
     */
    public void testGetActionsWhenChangesetIsNotSummarizedAndWithCrucibleIntegrationAndRepositoryErrorIsPresent() {
        initStashCommitServiceMock();

        final Changeset changeset = new Changeset("fakeRepository", "1", "fakeUrl", true, "branch");
        final ChangeSets changesets = new ChangeSets(EasyList.build(changeset), Collections.EMPTY_LIST);

        //We need to have some fisheye repo with error
        Mockito.when(fishEyeInstance.getName()).thenReturn("testinstance");
        Mockito.when(fishEyeInstance.getUrl()).thenReturn("http://testurl");

        Mockito.when(fishEyeRepository.getName()).thenReturn("testrep");
        Mockito.when(fishEyeRepository.getInstance()).thenReturn(fishEyeInstance);

        // The error rides on the same ChangeSets object that getChangesetsForIssue returns, so one
        // call delivers both changesets and errors.
        changesets.addError(new SourceErrorReport(fishEyeRepository, "test error message"));


        // Returning 1 changeset from getChangesetsForIssue
        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq(issue)).will(returnValue(changesets));

        // Return all changesets when filterByBrowseIssuePermission
        mockFishEyeManager.expects(once()).method("filterByBrowseIssuePermission").with(eq(changesets.getChangesets()), eq(null)).will(returnValue(false));

        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(false));
        mockFishEyeConfig.expects(once()).method("isSearchForMovedIssues").will(returnValue(true));

        // Return our Crucible review for this issue from ReviewManager when we try to decorate the changesets
        mockProject.expects(atLeastOnce()).method("getKey").withNoArguments().will(returnValue("TST"));
        Mockito.when(issue.getProjectObject()).thenReturn(project);
        // The issue key prefix differs from TST here, yet the Review lookup must still use the key
        // read from the project proxy.
        Mockito.when(issue.getKey()).thenReturn("PRJ-1");
        mockReviewManager.expects(once()).method("getReviewsForChangeset").with(eq("TST"), eq(changeset.getCsid()), eq(changeset.getRep())).will(returnValue(EasyList.build(review)));

        mockVelocityRequestContextFactory.expects(once()).method("getJiraVelocityRequestContext").will(returnValue(velocityRequestContext));
        mockVelocityRequestContext.expects(once()).method("getCanonicalBaseUrl").will(returnValue("http://localhost/jira"));

        // Get our actions. We will have a errorActions, createReviewActions and a viewAction

        // Return our actions
        final List actions = fishEyeIssueTabPanel.createActions(issue, null, true);
        // 1 error action + 1 create action + 1 view action = 3.
        assertEquals(3, actions.size());

        //There is an error action for error in repository
        assertTrue(actions.get(0) instanceof ViewRepositoryErrorsAction);

        // There should be a create review actions with our Changeset
        final CreateReviewForIssueChangesetsAction createReviewForIssueChangesetsAction = (CreateReviewForIssueChangesetsAction) actions.get(1);
        assertEquals(EasyList.build(changeset), createReviewForIssueChangesetsAction.getChangesets());

        // There should also be a ViewChangeSetAction for Changeset => reviews
        final ViewChangeSetAction viewChangeSetAction = (ViewChangeSetAction) actions.get(2);
        assertEquals(changeset, viewChangeSetAction.getChangeset());
        assertEquals(EasyList.build(review), viewChangeSetAction.getReviews());
    }

    /**
     * The second ChangeSets argument is the summary list, holding the same changeset as the main
     * list; together with the summary index added below, the panel must append a summary action
     * after the view action.
     */
    public void testGetActionsWhenChangesetIsSummarizedAndWithCrucibleIntegration() {
        initStashCommitServiceMock();

        final Changeset changeset = new Changeset("fakeRepository", "1", "fakeUrl", true, "branch");

        //initially our changeset was not summarized (no summary index)
        final ChangeSets changesets = new ChangeSets(EasyList.build(changeset), EasyList.build(changeset));

        Mockito.when(fishEyeInstance.getName()).thenReturn("testinstance");
        Mockito.when(fishEyeInstance.getUrl()).thenReturn("http://testurl");

        // Named like the changeset's repository, fakeRepository, so the summary index entry lines
        // up with that changeset; the error tests use testrep instead.
        Mockito.when(fishEyeRepository.getName()).thenReturn("fakeRepository");
        Mockito.when(fishEyeRepository.getInstance()).thenReturn(fishEyeInstance);

        //our changeset was in changesets summary
        changesets.addSummaryIndex(ImmutableMap.of(fishEyeRepository, 1));


        // Returning 1 changeset from getChangesetsForIssue
        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq(issue)).will(returnValue(changesets));

        // Return all changesets when filterByBrowseIssuePermission
        mockFishEyeManager.expects(once()).method("filterByBrowseIssuePermission").with(eq(changesets.getChangesets()), eq(null)).will(returnValue(false));

        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(false));
        mockFishEyeConfig.expects(once()).method("isSearchForMovedIssues").will(returnValue(true));


        // Return our Crucible review for this issue from ReviewManager when we try to decorate the changesets
        mockProject.expects(atLeastOnce()).method("getKey").withNoArguments().will(returnValue("TST"));
        Mockito.when(issue.getProjectObject()).thenReturn(project);
        Mockito.when(issue.getKey()).thenReturn("TST-1");
        mockReviewManager.expects(once()).method("getReviewsForChangeset").with(eq("TST"), eq(changeset.getCsid()), eq(changeset.getRep())).will(returnValue(EasyList.build(review)));


        // Limit of 1 changeset, read once on the summary path; the tests without a summary set no
        // expectation for it, so reading it there would fail the call.
        mockFishEyeConfig.expects(once()).method("getMaxIssueChangeSets").withNoArguments().will(returnValue(new Integer(1)));

        // Get our actions. We will have a createReviewActions and a viewAction and ViewChangeSetsSummaryAction

        // Return our actions
        final List actions = fishEyeIssueTabPanel.createActions(issue, null, true);
        // 1 create + 1 view + 1 summary = 3, with the summary action last.
        assertEquals(3, actions.size());

        // There should be a create review actions with our Changeset
        final CreateReviewForIssueChangesetsAction createReviewForIssueChangesetsAction = (CreateReviewForIssueChangesetsAction) actions.get(0);
        assertEquals(EasyList.build(changeset), createReviewForIssueChangesetsAction.getChangesets());

        // There should also be a ViewChangeSetAction for Changeset => reviews
        final ViewChangeSetAction viewChangeSetAction = (ViewChangeSetAction) actions.get(1);
        assertEquals(changeset, viewChangeSetAction.getChangeset());
        assertEquals(EasyList.build(review), viewChangeSetAction.getReviews());

        // There should also be a ViewChangeSetsSummaryAction for this Changeset
        final ViewChangeSetsSummaryAction viewChangeSetsSummaryAction = (ViewChangeSetsSummaryAction) actions.get(2);
        assertEquals(EasyList.build(changeset), viewChangeSetsSummaryAction.getChangesets());
        // The action holds the wording key itself, not translated text.
        assertEquals("fisheye.issue.tab.more.related.changesets", viewChangeSetsSummaryAction.getWordingI18nKey());

    }

    /**
     * A changeset with false as its fourth argument yields one view action whose Review list is
     * null; ReviewManager has no expectation here, so any lookup would fail the test.
     */
    public void testGetActionsWhenChangesetIsNotSummarizedAndWithoutCrucibleIntegration() {
        initStashCommitServiceMock();

        final Changeset changeset = new Changeset("fakeRepository", "1", "fakeUrl", false, "branch");
        final ChangeSets changesets = new ChangeSets(EasyList.build(changeset), Collections.EMPTY_LIST);

        // Returning 1 changeset from getChangesetsForIssue
        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq(issue)).will(returnValue(changesets));

        // Return all changesets when filterByBrowseIssuePermission
        mockFishEyeManager.expects(once()).method("filterByBrowseIssuePermission").with(eq(changesets.getChangesets()), eq(null)).will(returnValue(false));

        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(false));
        mockFishEyeConfig.expects(once()).method("isSearchForMovedIssues").will(returnValue(true));

        // Only the issue key is stubbed; the project is not, so issue.getProjectObject would
        // return null on this path.
        Mockito.when(issue.getKey()).thenReturn("TST-1");
        // Get our actions. We will have only a ViewAction with null reviews, because Crucible is not enabled


        // Return our actions
        final List actions = fishEyeIssueTabPanel.createActions(issue, null, true);
        assertEquals(1, actions.size());

        // There should be a ViewAction for the Changeset
        final ViewChangeSetAction viewChangeSetAction = (ViewChangeSetAction) actions.get(0);
        assertEquals(changeset, viewChangeSetAction.getChangeset());
        // The test expects null rather than an empty list.
        assertNull(viewChangeSetAction.getReviews());
    }

    /**
     * Repository error plus one changeset with false as its fourth argument: the error action
     * comes first, then the view action, with no create action between them.
     */
    public void testGetActionsWhenChangesetIsNotSummarizedAndNoCrucibleAndRepositoryErrorIsPresent() {
        initStashCommitServiceMock();

        final Changeset changeset = new Changeset("fakeRepository", "1", "fakeUrl", false, "branch");
        final ChangeSets changesets = new ChangeSets(EasyList.build(changeset), Collections.EMPTY_LIST);

        //We need to have some fisheye repo with error
        Mockito.when(fishEyeInstance.getName()).thenReturn("testinstance");
        Mockito.when(fishEyeInstance.getUrl()).thenReturn("http://testurl");

        Mockito.when(fishEyeRepository.getName()).thenReturn("testrep");
        Mockito.when(fishEyeRepository.getInstance()).thenReturn(fishEyeInstance);

        changesets.addError(new SourceErrorReport(fishEyeRepository, "test error message"));

        // Returning 1 changeset from getChangesetsForIssue
        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq(issue)).will(returnValue(changesets));

        // Return all changesets when filterByBrowseIssuePermission
        mockFishEyeManager.expects(once()).method("filterByBrowseIssuePermission").with(eq(changesets.getChangesets()), eq(null)).will(returnValue(false));

        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(false));
        mockFishEyeConfig.expects(once()).method("isSearchForMovedIssues").will(returnValue(true));

        Mockito.when(issue.getKey()).thenReturn("PRJ-1");
        mockVelocityRequestContextFactory.expects(once()).method("getJiraVelocityRequestContext").will(returnValue(velocityRequestContext));
        mockVelocityRequestContext.expects(once()).method("getCanonicalBaseUrl").will(returnValue("http://localhost/jira"));


        // Return our actions
        final List actions = fishEyeIssueTabPanel.createActions(issue, null, true);
        // 1 error action + 1 view action = 2.
        assertEquals(2, actions.size());

        // There should be an error action and a ViewAction for the Changeset
        assertTrue(actions.get(0) instanceof ViewRepositoryErrorsAction);
        final ViewChangeSetAction viewChangeSetAction = (ViewChangeSetAction) actions.get(1);
        assertEquals(changeset, viewChangeSetAction.getChangeset());
        assertNull(viewChangeSetAction.getReviews());
    }

    /**
     * Summary path with false as the fourth argument: a view action then a summary action, and no
     * create action.
     */
    public void testGetActionsWhenChangesetIsSummarizedAndWithoutCrucibleIntegration() {
        initStashCommitServiceMock();

        final Changeset changeset = new Changeset("fakeRepository", "1", "fakeUrl", false, "branch");

        //initially our changeset was not summarized (no summary index)
        final ChangeSets changesets = new ChangeSets(EasyList.build(changeset), EasyList.build(changeset));

        Mockito.when(fishEyeInstance.getName()).thenReturn("testinstance");
        Mockito.when(fishEyeInstance.getUrl()).thenReturn("http://testurl");

        Mockito.when(fishEyeRepository.getName()).thenReturn("fakeRepository");
        Mockito.when(fishEyeRepository.getInstance()).thenReturn(fishEyeInstance);

        //our changeset was in changesets summary
        changesets.addSummaryIndex(ImmutableMap.of(fishEyeRepository, 1));

        // Returning 1 changeset from getChangesetsForIssue
        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq(issue)).will(returnValue(changesets));

        // Return all changesets when filterByBrowseIssuePermission
        mockFishEyeManager.expects(once()).method("filterByBrowseIssuePermission").with(eq(changesets.getChangesets()), eq(null)).will(returnValue(false));

        // Registered before the other config calls here, but jMock 1 matches expectations on one
        // mock by method and arguments, not by registration order.
        mockFishEyeConfig.expects(once()).method("getMaxIssueChangeSets").withNoArguments().will(returnValue(new Integer(1)));
        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(false));
        mockFishEyeConfig.expects(once()).method("isSearchForMovedIssues").will(returnValue(true));

        Mockito.when(issue.getKey()).thenReturn("TST-1");
        // Get our actions. We will have only a ViewAction and a ViewChangeSetsSummaryAction, because Crucible is not enabled


        // Return our actions
        final List actions = fishEyeIssueTabPanel.createActions(issue, null, true);
        // 1 view action + 1 summary action = 2.
        assertEquals(2, actions.size());

        // There should be a ViewAction for the Changeset
        final ViewChangeSetAction viewChangeSetAction = (ViewChangeSetAction) actions.get(0);
        assertEquals(changeset, viewChangeSetAction.getChangeset());
        assertNull(viewChangeSetAction.getReviews());

        // There should also be a ViewChangeSetsSummaryAction for this Changeset
        final ViewChangeSetsSummaryAction viewChangeSetsSummaryAction = (ViewChangeSetsSummaryAction) actions.get(1);
        assertEquals(EasyList.build(changeset), viewChangeSetsSummaryAction.getChangesets());
        assertEquals("fisheye.issue.tab.more.related.changesets", viewChangeSetsSummaryAction.getWordingI18nKey());
    }

    /**
     * If getChangesetsForIssue throws, createActions must not let the exception escape and instead
     * returns one message action.
     */
    public void testGetActionsWhenFisheyeManagerThrowsIllegalStateException() {
        initStashCommitServiceMock();

        // same requires this exact issue instance, while the other createActions tests match with
        // eq.
        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(same(issue)).will(throwException(new IllegalStateException("Fake IllegalStateException")));

        // No config, permission or Review expectations are set, so the panel must not reach those
        // calls after the failure.
        List actions = fishEyeIssueTabPanel.createActions(issue, null, true);
        assertEquals(1, actions.size());

        // The text is the prefix followed by the exception's toString, that is its class name, a
        // colon and its message.
        assertEquals("FishEyeIssueTabPanel failed to load: java.lang.IllegalStateException: Fake IllegalStateException", ((SimpleGenericMessageAction) actions.get(0)).getMessageText());
    }

    /**
     * showIssuePanel returning false must make showPanel return false, here with invalid
     * configuration.
     */
    public void testShowPanelWhenFisheyeManagerReportsNoValidConfigurationWhenUserIsAnon() {
        initShowPanelMockExpectations(false, false);

        // The request carries the issue and a null user, which the helper expectation then
        // requires as its second argument.
        assertFalse(fishEyeIssueTabPanel.showPanel(new ShowPanelRequest(issue, null)));
    }

    /**
     * Invalid configuration still shows the panel when showIssuePanel says true: the result
     * follows that helper and not hasValidConfig.
     */
    public void testShowPanelWhenFisheyeManagerReportsNoValidConfiguration() {
        initShowPanelMockExpectations(false, true);

        assertTrue(fishEyeIssueTabPanel.showPanel(new ShowPanelRequest(issue, null)));
    }

    /**
     * Valid config with FishEye reporting no summary: the flag passed to showIssuePanel is true,
     * and Stash's hasNoSummary has no expectation, so it must not be asked once FishEye answers
     * true.
     */
    public void testShowPanelHappyPathNoFecruSummary() {
        initShowPanelMockExpectations(true, true);

        mockFishEyeManager.expects(once()).method("hasNoSummary").withNoArguments().will(returnValue(true));

        assertTrue(fishEyeIssueTabPanel.showPanel(new ShowPanelRequest(issue, null)));
    }

    /**
     * FishEye has a summary but Stash does not, so both are asked and the flag passed on is still
     * true.
     */
    public void testShowPanelHappyPathNoStashSummary() {
        initShowPanelMockExpectations(true, true);

        mockFishEyeManager.expects(once()).method("hasNoSummary").withNoArguments().will(returnValue(false));
        mockStashCommitService.expects(once()).method("hasNoSummary").withNoArguments().will(returnValue(true));

        assertTrue(fishEyeIssueTabPanel.showPanel(new ShowPanelRequest(issue, null)));
    }

    /**
     * Both sources report a summary, so the three-argument helper expects false for the no-summary
     * flag even though config is valid.
     */
    public void testShowPanelHappyPathBothSummary() {
        initShowPanelMockExpectations(true, true, false);

        mockFishEyeManager.expects(once()).method("hasNoSummary").withNoArguments().will(returnValue(false));
        mockStashCommitService.expects(once()).method("hasNoSummary").withNoArguments().will(returnValue(false));

        assertTrue(fishEyeIssueTabPanel.showPanel(new ShowPanelRequest(issue, null)));
    }

    /**
     * Shortcut in which the expected no-summary flag equals hasValidConfig: false when config is
     * invalid, true for the happy paths where FishEye or Stash reports no summary.
     */
    private void initShowPanelMockExpectations(boolean hasValidConfig, boolean showIssuePanel) {
        initShowPanelMockExpectations(hasValidConfig, showIssuePanel, hasValidConfig);
    }

    /**
     * Registers the common showPanel expectations: one project key read, one hasValidConfig call,
     * a Stash isConfigured call only when config is invalid, and one showIssuePanel call whose
     * seven arguments must match exactly.
     */
    private void initShowPanelMockExpectations(boolean hasValidConfig, boolean showIssuePanel, boolean hasValidNoSummary) {
        Mockito.when(issue.getProjectObject()).thenReturn(project);
        mockProject.expects(once()).method("getKey").will(returnValue(PROJECT_KEY));

        mockFishEyeManager.expects(once()).method("hasValidConfig").withNoArguments().will(returnValue(hasValidConfig));
        // With FishEye config invalid the panel must also ask whether Stash is configured; false
        // here means neither source reports a configuration.
        if (!hasValidConfig) {
            mockStashCommitService.expects(once()).method("isConfigured").withNoArguments().will(returnValue(false));
        }

        // Arguments in order: the issue, the null user, the FishEye manager proxy, the config
        // proxy, the project key, the expected no-summary flag and the FishEye issue-tab page
        // type; any mismatch fails the call.
        mockShowPanelHelper.expects(once()).method("showIssuePanel").with(new Constraint[]{eq(issue), eq(null), eq(fishEyeManager), eq(fishEyeConfig), eq(PROJECT_KEY), eq(hasValidNoSummary), eq(ShowPanelHelper.PageType.ISSUE_TAB_FE)}).will(returnValue(showIssuePanel));
    }

    /**
     * A single changeset with false as its fourth argument gives false even though only one base
     * URL is involved.
     */
    public void testIsAllChangesetsFromSameInstanceSingleChangesetNotCrucibleInstance() {
        final List changesets = new ArrayList();
        changesets.add(new Changeset("test", "test", "http://somefisheyeinstance.com/", false, "branch"));

        assertFalse(fishEyeIssueTabPanel.isAllChangesetsFromSameCrucibleInstance(changesets));
    }

    /**
     * The same single changeset with true as its fourth argument gives true.
     */
    public void testIsAllChangesetsFromSameInstanceSingleChangeset() {
        final List changesets = new ArrayList();
        changesets.add(new Changeset("test", "test", "http://somefisheyeinstance.com/", true, "branch"));

        assertTrue(fishEyeIssueTabPanel.isAllChangesetsFromSameCrucibleInstance(changesets));
    }

    /**
     * Three changesets with the flag across two repositories but one base URL give true, so
     * repository and revision play no part.
     */
    public void testIsAllChangesetsFromSameInstanceMultipleChangesetsFromSameInstance() {
        final List changesets = new ArrayList();
        changesets.add(new Changeset("test", "test", "http://somefisheyeinstance.com/", true, "branch"));
        changesets.add(new Changeset("test", "test2", "http://somefisheyeinstance.com/", true, "branch"));
        changesets.add(new Changeset("rep2", "test2", "http://somefisheyeinstance.com/", true, "branch"));

        assertTrue(fishEyeIssueTabPanel.isAllChangesetsFromSameCrucibleInstance(changesets));
    }

    /**
     * One more flagged changeset with a different base URL turns the result false.
     */
    public void testIsAllChangesetsFromSameInstanceMultipleChangesetsFromDifferentInstances() {
        final List changesets = new ArrayList();
        changesets.add(new Changeset("test", "test", "http://somefisheyeinstance.com/", true, "branch"));
        changesets.add(new Changeset("test", "test2", "http://somefisheyeinstance.com/", true, "branch"));
        changesets.add(new Changeset("rep2", "test2", "http://somefisheyeinstance.com/", true, "branch"));
        changesets.add(new Changeset("rep2", "test2", "http://adifferentfisheyeinstance.com/", true, "branch"));

        assertFalse(fishEyeIssueTabPanel.isAllChangesetsFromSameCrucibleInstance(changesets));
    }

    /**
     * Runs the real merge: with no old keys it must leave the two existing changesets untouched
     * and make no ChangeSetManager call.
     */
    public void testAddOldIssueChangesetsNoOldKeys() {
        final Long issueId = 1234L;
        final FishEyeIssueTabPanel panel = createFishEyeIssueTabPanel(false);
        // The summary list is an empty mutable list; the merge updates this ChangeSets in place,
        // which is how the assertions observe its result.
        final ChangeSets changesets = new ChangeSets(EasyList.build(TestFishEyeIssueTabPanel.CS_1, TestFishEyeIssueTabPanel.CS_2), Lists.newArrayList());

        // No old keys == no old changesets
        Mockito.when(issue.getId()).thenReturn(issueId);
        // Old keys are looked up by the issue's numeric id, not by its key.
        mockIssueHelper.expects(once()).method("getOldIssueKeys").with(eq(issueId)).will(returnValue(Collections.EMPTY_LIST));

        panel.addOldChangesets(issue, changesets);

        // We should now have 2 changesets
        final Collection updated = changesets.getChangesets();
        assertEquals(2, updated.size());
        assertTrue(updated.contains(TestFishEyeIssueTabPanel.CS_1));
        assertTrue(updated.contains(TestFishEyeIssueTabPanel.CS_2));
    }

    public void testAddOldIssueChangesetsOldKeysButNoOldChangesets() {
        final Long issueId = 1234L;
        final FishEyeIssueTabPanel panel = createFishEyeIssueTabPanel(false);
        final ChangeSets changesets = new ChangeSets(EasyList.build(TestFishEyeIssueTabPanel.CS_1, TestFishEyeIssueTabPanel.CS_2), Lists.newArrayList());

        // Two old issue keys, neither with changesets
        Mockito.when(issue.getId()).thenReturn(issueId);
        mockIssueHelper.expects(once()).method("getOldIssueKeys").with(eq(issueId)).will(returnValue(EasyList.build("BRB-15", "TST-5")));
        // Each old key is searched with the project prefix taken from that key, BRB-15 with BRB
        // and TST-5 with TST, not with the issue's current project.
        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq("BRB-15"), eq("BRB")).will(returnValue(new ChangeSets(Collections.EMPTY_LIST, Collections.EMPTY_LIST)));
        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq("TST-5"), eq("TST")).will(returnValue(new ChangeSets(Collections.EMPTY_LIST, Collections.EMPTY_LIST)));

        panel.addOldChangesets(issue, changesets);

        // Nothing should have changed in the issue changesets
        final Collection updated = changesets.getChangesets();
        assertEquals(2, updated.size());
        assertTrue(updated.contains(TestFishEyeIssueTabPanel.CS_1));
        assertTrue(updated.contains(TestFishEyeIssueTabPanel.CS_2));
    }

    /**
     * The old-key lookups return CS_3 and CS_4, which are appended to the existing two: 2 + 1 + 1
     * = 4.
     */
    public void testAddOldIssueChangesetsOldChangesetsExist() {
        final Long issueId = 1234L;
        final FishEyeIssueTabPanel panel = createFishEyeIssueTabPanel(false);
        final ChangeSets changesets = new ChangeSets(EasyList.build(TestFishEyeIssueTabPanel.CS_1, TestFishEyeIssueTabPanel.CS_2), Lists.newArrayList());

        // Old issue keys...check. Changesets...check
        Mockito.when(issue.getId()).thenReturn(issueId);
        mockIssueHelper.expects(once()).method("getOldIssueKeys").with(eq(issueId)).will(returnValue(EasyList.build("BRB-15", "TST-5")));
        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq("BRB-15"), eq("BRB")).will(returnValue(new ChangeSets(EasyList.build(TestFishEyeIssueTabPanel.CS_3), Collections.EMPTY_LIST)));
        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq("TST-5"), eq("TST")).will(returnValue(new ChangeSets(EasyList.build(TestFishEyeIssueTabPanel.CS_4), Collections.EMPTY_LIST)));

        panel.addOldChangesets(issue, changesets);

        // Should now have 4 changesets
        final Collection updated = changesets.getChangesets();
        assertEquals(4, updated.size());
        assertTrue(updated.contains(TestFishEyeIssueTabPanel.CS_1));
        assertTrue(updated.contains(TestFishEyeIssueTabPanel.CS_2));
        assertTrue(updated.contains(TestFishEyeIssueTabPanel.CS_3));
        assertTrue(updated.contains(TestFishEyeIssueTabPanel.CS_4));
    }

    /**
     * The lookups return CS_1_DUPE, CS_2, CS_3 and then CS_2_DUPE, CS_3; of these five only CS_3
     * is new, so the result is 2 + 1 = 3.
     */
    public void testAddOldIssueChangesetsOldKeysAndOldChangesetsDuplicateReferences() {
        final Long issueId = 1234L;
        final FishEyeIssueTabPanel panel = createFishEyeIssueTabPanel(false);
        final ChangeSets changesets = new ChangeSets(EasyList.build(TestFishEyeIssueTabPanel.CS_1, TestFishEyeIssueTabPanel.CS_2), Lists.newArrayList());

        // Old issue keys...check. Changesets...check (some of the old changesets duplicate ones already collected)
        Mockito.when(issue.getProjectObject()).thenReturn(project);
        Mockito.when(issue.getId()).thenReturn(issueId);
        mockIssueHelper.expects(once()).method("getOldIssueKeys").with(eq(issueId)).will(returnValue(EasyList.build("BRB-15", "TST-5")));
        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq("BRB-15"), eq("BRB")).will(returnValue(new ChangeSets(EasyList.build(TestFishEyeIssueTabPanel.CS_1_DUPE, TestFishEyeIssueTabPanel.CS_2, TestFishEyeIssueTabPanel.CS_3), Collections.EMPTY_LIST)));
        mockChangeSetManager.expects(once()).method("getChangesetsForIssue").with(eq("TST-5"), eq("TST")).will(returnValue(new ChangeSets(EasyList.build(TestFishEyeIssueTabPanel.CS_2_DUPE, TestFishEyeIssueTabPanel.CS_3), Collections.EMPTY_LIST)));

        panel.addOldChangesets(issue, changesets);

        // Should have 3 changesets, with duplicates removed
        final Collection updated = changesets.getChangesets();
        assertEquals(3, updated.size());
        assertTrue(updated.contains(TestFishEyeIssueTabPanel.CS_1));
        assertTrue(updated.contains(TestFishEyeIssueTabPanel.CS_2));
        assertTrue(updated.contains(TestFishEyeIssueTabPanel.CS_3));
    }

    /**
     * When the store knows an instance for the changeset's base URL, inferFishEyeInstance must
     * return that instance and not the default.
     */
    public void testInferFishEyeInstanceBaseUrlMatches() {
        final FishEyeInstance otherInstance = Mockito.mock(FishEyeInstance.class);
        final String url = "http://svn.vendor.example/public/";
        final Changeset cs = new Changeset("testrep", "1", "http://svn.vendor.example/public/", true, "branch");

        // Stubbed for the exact string used as the changeset's third constructor argument.
        Mockito.when(fishEyeInstanceStore.getFishEyeInstanceByUrl(url)).thenReturn(otherInstance);

        final FishEyeInstance actual = fishEyeIssueTabPanel.inferFishEyeInstance(cs);
        assertSame(otherInstance, actual);
    }

    /**
     * When no instance matches the base URL, the store's default instance is returned instead.
     */
    public void testInferFishEyeInstanceBaseUrlDoesNotMatch() {
        final FishEyeInstance defaultFishEyeInstance = Mockito.mock(FishEyeInstance.class);
        final String url = "http://svn.vendor.example/public/";
        final Changeset cs = new Changeset("testrep", "1", "http://svn.vendor.example/public/", true, "branch");

        // getFishEyeInstanceByUrl is left unstubbed, so Mockito returns null for it and the
        // fallback applies.
        Mockito.when(fishEyeInstanceStore.getDefaultFishEyeInstance()).thenReturn(defaultFishEyeInstance);

        final FishEyeInstance actual = fishEyeIssueTabPanel.inferFishEyeInstance(cs);
        assertSame(defaultFishEyeInstance, actual);

        // Confirms the URL lookup was still tried exactly once before falling back.
        Mockito.verify(fishEyeInstanceStore, Mockito.times(1)).getFishEyeInstanceByUrl(url);
    }

    /**
     * A false license check must hide the panel before any configuration work: no jMock
     * expectations are registered, so a call to the project's getKey or to FishEyeManager would
     * fail the test.
     */
    public void testShouldBeHiddenIfNoDevtoolsLicense() throws Exception {
        final MockApplicationUser user = new MockApplicationUser("user");

        Mockito.when(issue.getProjectObject()).thenReturn(project);

        // Overrides setUp's any-argument stub for this exact project and user pair.
        Mockito.when(softwareLicenseVerifier.isAllowedForSoftwareUsers(project, user)).thenReturn(false);

        final boolean showPanel = fishEyeIssueTabPanel.showPanel(new ShowPanelRequest(issue, user));
        assertFalse(showPanel);
    }
}
