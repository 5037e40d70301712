/*
 * Unit tests for ShowPanelHelperImpl's two decisions, whether an issue tab and whether a project
 * panel may be shown, built entirely on Mockito mocks. setUp builds a helper with no access
 * conditions, stubs no version control permission by default, reports Stash as unconfigured,
 * primes the access-condition mocks and makes the browse context report TEST_USER. Association
 * tests then stub FishEyeManager for the project key and compare FeIssueTab results against
 * CruIssueTab results. Condition tests rebuild the helper with a chosen ordered set of
 * AccessCondition mocks and call it through the showIssuePanel and showProjectPanel wrappers,
 * which first force permission and FishEye association to true so that only the conditions can
 * decide the outcome.
 */
package com.atlassian.jirafisheyeplugin.web;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.MockApplicationUser;
import com.atlassian.jirafisheyeplugin.config.PermissionChecker;
import com.atlassian.jirafisheyeplugin.config.accesscondition.AccessCondition;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.stash.StashCommitService;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.mockito.Matchers.isNull;
import static org.mockito.Mockito.when;

@RunWith (MockitoJUnitRunner.class)
public class TestShowPanelHelperImpl {
    @Mock
    private JiraLicenseManager jiraLicenseManager;

    @Mock
    private LicenseDetails licenseDetails;

    @Mock
    private GlobalPermissionManager permissionManager;

    @Mock
    private PermissionChecker permissionChecker;
    @Mock
    private StashCommitService stashCommitService;

    @Mock
    private Set<AccessCondition> accessConditions;
    // Stubbed in setupAccessConditions to not deny TEST_USER's directory user; for any other
    // argument, including null, the unstubbed mock also answers false.
    @Mock
    private AccessCondition alwaysAllowCondition;
    // Denies both TEST_USER's directory user and null, so it hides a panel whichever of the two
    // users a test passes.
    @Mock
    private AccessCondition alwaysDenyCondition;
    @Mock
    private AccessCondition secondAlwaysAllowCondition;
    @Mock
    private AccessCondition secondAlwaysDenyConditon;
    // Throws for TEST_USER's directory user, letting tests check the outcome when a condition
    // fails ahead of a denying one.
    @Mock
    private AccessCondition exceptionThrowingCondition;

    @Mock
    private Issue issue;
    @Mock
    private FishEyeManager fishEyeManager;
    @Mock
    private FishEyeConfig fishEyeConfig;
    @Mock
    private BrowseContext context;
    @Mock
    private Project project;

    // setUp creates one with an empty condition set; condition tests replace it through
    // setupShowPanelHelperImpl before calling it.
    private ShowPanelHelperImpl showPanelHelper;
    private final ShowPanelHelper.PageType FeIssueTab = ShowPanelHelper.PageType.ISSUE_TAB_FE;
    private final ShowPanelHelper.PageType CruIssueTab = ShowPanelHelper.PageType.ISSUE_TAB_CRU;

    // Stays true in every test shown, so a missing valid configuration is never what hides a panel
    // here.
    private boolean hasValidConfig = true;

    // Must match the key used in the association stubs; Mockito compares string arguments by
    // equality, so a call with any other key gets the default false.
    private static final String PROJECT_KEY = "TST";

    // The conditions are stubbed against its ApplicationUsers.toDirectoryUser form, so the denial
    // tests pass only if the conditions receive an argument equal to that form.
    private static final MockApplicationUser TEST_USER = new MockApplicationUser("test_username");

    @Before
    public void setUp() {
        // Starts every test with an empty condition set, so tests that never rebuild the helper
        // see no condition veto.
        this.setupShowPanelHelperImpl();
        // Default is no version control permission; tests that need it stub again, and the latest
        // stubbing for the same arguments wins.
        when(permissionChecker.hasVersionControlPermissions(issue, TEST_USER)).thenReturn(false);
        // Pinned to false so every test runs with Stash reported as unconfigured.
        when(stashCommitService.isConfigured()).thenReturn(false);
        // The condition mocks get their answers here, before any test picks which of them to put
        // into a rebuilt helper.
        setupAccessConditions();
        // showProjectPanel is handed the context rather than a user, so this stub supplies the
        // user for project panel calls; the null-user project tests override it.
        when(context.getUser()).thenReturn(TEST_USER);
    }


    @Test
    public void showIssuePanelWhenUserHasNoViewVersionControlPermission() {
        // Repeats the setUp default explicitly; with both associations true, the permission denial
        // alone must hide both tabs.
        when(permissionChecker.hasVersionControlPermissions(issue, TEST_USER)).thenReturn(false);
        setupFishEyeMangerIsAssociated(true, true);
        boolean fishEyeTabCanShow = showPanelHelper.showIssuePanel(issue, TEST_USER, fishEyeManager, fishEyeConfig, "TST", hasValidConfig, FeIssueTab);
        boolean crucibleTabCanShow = showPanelHelper.showIssuePanel(issue, TEST_USER, fishEyeManager, fishEyeConfig, "TST", hasValidConfig, CruIssueTab);
        String message = "expecting FE false and Cru False when there is no version control permission";
        assertThat(message, fishEyeTabCanShow, is(false));
        assertThat(message, crucibleTabCanShow, is(false));
    }

    @Test
    public void showIssuePanelWhenInstanceHasNoAssociation() {
        // Permission is granted, so the false results can only come from both associations
        // answering false.
        when(permissionChecker.hasVersionControlPermissions(issue, TEST_USER)).thenReturn(true);
        setupFishEyeMangerIsAssociated(false, false);
        boolean fishEyeTabCanShow = showPanelHelper.showIssuePanel(issue, TEST_USER, fishEyeManager, fishEyeConfig, "TST", hasValidConfig, FeIssueTab);
        boolean crucibleTabCanShow = showPanelHelper.showIssuePanel(issue, TEST_USER, fishEyeManager, fishEyeConfig, "TST", hasValidConfig, CruIssueTab);
        String message = "expecting FE false and Cru False when FishEyeManger not associated";
        assertThat(message, fishEyeTabCanShow, is(false));
        assertThat(message, crucibleTabCanShow, is(false));
    }

    @Test
    public void showIssuePanelWithBothFishEyeAndCrucibleAssociation() {
        // Traced: permission true, isAssociatedWithFishEye("TST") and
        // isAssociatedWithCrucible("TST") both true and a valid config, so both tabs are expected
        // to show.
        when(permissionChecker.hasVersionControlPermissions(issue, TEST_USER)).thenReturn(true);
        setupFishEyeMangerIsAssociated(true, true);
        boolean fishEyeTabCanShow = showPanelHelper.showIssuePanel(issue, TEST_USER, fishEyeManager, fishEyeConfig, "TST", hasValidConfig, FeIssueTab);
        boolean crucibleTabCanShow = showPanelHelper.showIssuePanel(issue, TEST_USER, fishEyeManager, fishEyeConfig, "TST", hasValidConfig, CruIssueTab);
        String message = "expecting FE true and Cru true when FishEyeManger is associated with both Cru and Fe";
        assertThat(message, fishEyeTabCanShow, is(true));
        assertThat(message, crucibleTabCanShow, is(true));
    }

    @Test
    public void projectPanelIsNotShownWhenNoValidConfigAndNoPreviewPermissionAndHasVersionControlPermissions(){
        // Nothing is stubbed here, so hasVersionControlPermissions for the project keeps the mock
        // default of false and both associations also default to false; both calls pass the
        // issue-tab page types.
        boolean fishEyePanelCanShow = showPanelHelper.showProjectPanel(context, project, fishEyeManager, "TST", hasValidConfig, FeIssueTab);
        boolean cruciblePanelCanShow = showPanelHelper.showProjectPanel(context, project, fishEyeManager, "TST", hasValidConfig, CruIssueTab);
        String message = "expecting FE false and Cru false when no config, no preview permissions and had Version Control permission";
        assertThat(message, fishEyePanelCanShow, is(false));
        assertThat(message, cruciblePanelCanShow, is(false));
    }

    @Test
    public void showIssuePanelWhenProjectIsNotAssociatedWithFishEyeButAssociatedWithCrucible() {
        when(permissionChecker.hasVersionControlPermissions(issue, TEST_USER)).thenReturn(true);
        // With only isAssociatedWithCrucible answering true, the page type alone flips the
        // outcome: FeIssueTab false, CruIssueTab true.
        setupFishEyeMangerIsAssociated(false, true);
        boolean fishEyeTabCanShow = showPanelHelper.showIssuePanel(issue, TEST_USER, fishEyeManager, fishEyeConfig, "TST", hasValidConfig, FeIssueTab);
        boolean crucibleTabCanShow = showPanelHelper.showIssuePanel(issue, TEST_USER, fishEyeManager, fishEyeConfig, "TST", hasValidConfig, CruIssueTab);
        String message = "expecting FE false and Cru True when FishEyeManager is only Cru associated";
        assertThat(message, fishEyeTabCanShow, is(false));
        assertThat(message, crucibleTabCanShow, is(true));
    }

    @Test
    public void showProjectPanelWhenProjectIsNotAssociatedWithFishEyeButAssociatedWithCrucible(){
        // Project panels are stubbed through the Project overload of hasVersionControlPermissions,
        // so the issue stub from setUp does not apply.
        when(permissionChecker.hasVersionControlPermissions(project, TEST_USER)).thenReturn(true);
        setupFishEyeMangerIsAssociated(false, true);
        boolean fishEyePanelCanShow = showPanelHelper.showProjectPanel(context, project, fishEyeManager, "TST", hasValidConfig, FeIssueTab);
        boolean cruciblePanelCanShow = showPanelHelper.showProjectPanel(context, project, fishEyeManager, "TST", hasValidConfig, CruIssueTab);
        String message = "expecting FE false and Cru true when project associated with Cru but no Fe";
        assertThat(message, fishEyePanelCanShow, is(false));
        assertThat(message, cruciblePanelCanShow, is(true));
    }

    @Test
    public void showProjectPanelWhenProjectIsAssociatedWithFishEyeButNotAssociatedWithCrucible(){
        when(permissionChecker.hasVersionControlPermissions(project, TEST_USER)).thenReturn(true);
        // The mirror of the previous test: only the FishEye association is true, so only
        // FeIssueTab is expected to show.
        setupFishEyeMangerIsAssociated(true, false);
        boolean fishEyePanelCanShow = showPanelHelper.showProjectPanel(context, project, fishEyeManager, "TST", hasValidConfig, FeIssueTab);
        boolean cruciblePanelCanShow = showPanelHelper.showProjectPanel(context, project, fishEyeManager, "TST", hasValidConfig, CruIssueTab);
        String message = "expecting FE true and Cru false when project is only FE associated";
        assertThat(message, fishEyePanelCanShow, is(true));
        assertThat(message, cruciblePanelCanShow, is(false));
    }

    @Test
    public void showIssuePanelWhenProjectIsAssociatedWithFishEyeButNotAssociatedWithCrucible() {
        when(permissionChecker.hasVersionControlPermissions(issue, TEST_USER)).thenReturn(true);
        setupFishEyeMangerIsAssociated(true, false);
        boolean fishEyeTabCanShow = showPanelHelper.showIssuePanel(issue, TEST_USER, fishEyeManager, fishEyeConfig, "TST", hasValidConfig, FeIssueTab);
        boolean crucibleTabCanShow = showPanelHelper.showIssuePanel(issue, TEST_USER, fishEyeManager, fishEyeConfig, "TST", hasValidConfig, CruIssueTab);
        String message = "expecting FE true and Cru false when only FE associated";
        assertThat(message, fishEyeTabCanShow, is(true));
        assertThat(message, crucibleTabCanShow, is(false));
    }

    @Test
    public void showIssuePanelWhenProjectIsNotAssociatedWithFishEyeAndNotAssociatedWithCrucible() {
        when(permissionChecker.hasVersionControlPermissions(issue, TEST_USER)).thenReturn(true);
        setupFishEyeMangerIsAssociated(false, false);
        boolean fishEyeTabCanShow = showPanelHelper.showIssuePanel(issue, TEST_USER, fishEyeManager, fishEyeConfig, "TST", hasValidConfig, FeIssueTab);
        boolean crucibleTabCanShow = showPanelHelper.showIssuePanel(issue, TEST_USER, fishEyeManager, fishEyeConfig, "TST", hasValidConfig, CruIssueTab);
        String message = "expecting FE false and Cru false when not associated with either";
        assertThat(message, fishEyeTabCanShow, is(false));
        assertThat(message, crucibleTabCanShow, is(false));
    }

    @Test
    public void showProjectPanelWhenProjectIsNotAssociatedWithFishEyeAndNotAssociatedWithCrucible(){
        // No permission stub here either, so the project permission keeps the default false
        // alongside both false associations.
        setupFishEyeMangerIsAssociated(false, false);
        boolean fishEyePanelCanShow = showPanelHelper.showProjectPanel(context, project, fishEyeManager, "TST", hasValidConfig, FeIssueTab);
        boolean cruciblePanelCanShow = showPanelHelper.showProjectPanel(context, project, fishEyeManager, "TST", hasValidConfig, CruIssueTab);
        String message = "expecting FE false and Cru false when project is not associated with either";
        assertThat(message, fishEyePanelCanShow, is(false));
        assertThat(message, cruciblePanelCanShow, is(false));
    }

    @Test
    public void showIssuePanelPassesUserToConditions() {
        // Replaces the condition-free helper from setUp; since the wrapper forces permission and
        // association true, a false result shows the denying condition was consulted.
        setupShowPanelHelperImpl(alwaysDenyCondition);
        assertThat(TEST_USER + " should not have access. Was the condition checked?",
                showIssuePanel(TEST_USER), is(false));
    }

    @Test
    public void showProjectPanelPassesUserToConditions() {
        setupShowPanelHelperImpl(alwaysDenyCondition);
        assertThat(TEST_USER + " should not have access. Was the condition checked?",
                showProjectPanel(TEST_USER), is(false));
    }

    @Test
    public void showIssuePanelWithNullUserPassesNullToConditions() {
        // The wrapper stubs permission for a null user, and alwaysDenyCondition's isNull stub
        // denies null, so false shows the null user still reached the condition check.
        setupShowPanelHelperImpl(alwaysDenyCondition);
        assertThat(TEST_USER + " should not have access. Was the condition checked?",
                showIssuePanel(null), is(false));
    }

    @Test
    public void showProjectPanelWithNullUserPassesNullToConditions() {
        setupShowPanelHelperImpl(alwaysDenyCondition);
        // The project wrapper's null argument only affects its permission stub, so the context
        // must report null too for the helper to see a null user.
        when(context.getUser()).thenReturn(null);
        assertThat("null user should not have access. Was the condition checked?", showProjectPanel(null), is(false));
    }

    @Test
    public void showIssuePanelReturnsTrueForAnyUserWithNoConditionsAvailable() {
        // Uses the condition-free helper from setUp; with permission and FishEye association
        // forced true, nothing is left to deny.
        assertThat("showIssuePanel should return true when there are no conditions", showIssuePanel(TEST_USER), is(true));
    }

    @Test
    public void showProjectPanelReturnsTrueForAnyUserWithNoConditionsAvailable() {
        assertThat("showProjectPanel should return true when there are no conditions", showProjectPanel(TEST_USER), is(true));
    }

    @Test
    public void showIssuePanelReturnsTrueForNullUserWithNoConditionsAvailable() {
        // Permission is stubbed for the pair of issue and null, so a null user with no conditions
        // still gets true.
        assertThat("showIssuePanel should return true when there are no conditions", showIssuePanel(null), is(true));
    }

    @Test
    public void showProjectPanelReturnsTrueForNullUserWithNoConditionsAvailable() {
        when(context.getUser()).thenReturn(null);
        assertThat("showIssuePanel should return true when there are no conditions", showProjectPanel(null), is(true));
    }

    @Test
    public void showIssuePanelReturnsInverseValueOfFalseCondition() {
        // alwaysAllowCondition's deniesAccess answers false and the panel shows, so the result is
        // the inverse of the condition's answer.
        setupShowPanelHelperImpl(alwaysAllowCondition);
        assertThat("showIssuePanel should return true when there is only a condition that returns false",
                showIssuePanel(TEST_USER), is(true));
    }

    @Test
    public void showProjectPanelReturnsInverseValueOfFalseCondition() {
        setupShowPanelHelperImpl(alwaysAllowCondition);
        assertThat("showIssuePanel should return true when there is only a condition that returns false",
                showProjectPanel(TEST_USER), is(true));
    }

    @Test
    public void showIssuePanelReturnsInverseValueOfTrueCondition() {
        setupShowPanelHelperImpl(alwaysDenyCondition);
        assertThat("showIssuePanel should return false when there is only a condition that returns true",
                showIssuePanel(TEST_USER), is(false));
    }

    @Test
    public void testShowProjectPanelReturnsInverseValueOfTrueCondition() {
        setupShowPanelHelperImpl(alwaysDenyCondition);
        assertThat("showProjectPanel should return false when there is only a condition that returns true",
                showProjectPanel(TEST_USER), is(false));
    }

    @Test
    public void showIssuePanelReturnsTrueWhenAllConditionsAreFalse() {
        // Two non-denying conditions: the panel shows only because neither of them denies.
        setupShowPanelHelperImpl(alwaysAllowCondition, secondAlwaysAllowCondition);
        assertThat("showIssuePanel should return true when all conditions return false",
                showIssuePanel(TEST_USER), is(true));
    }

    @Test
    public void showProjectPanelReturnsTrueWhenAllConditionsAreFalse() {
        setupShowPanelHelperImpl(alwaysAllowCondition, secondAlwaysAllowCondition);
        assertThat("showProjectPanel should return true when all conditions return false",
                showProjectPanel(TEST_USER), is(true));
    }

    @Test
    public void showIssuePanelReturnsFalseWhenFirstConditionIsTrue() {
        // ImmutableSet.copyOf keeps the given order, so alwaysDenyCondition is iterated first
        // here; the later-condition tests swap the order.
        setupShowPanelHelperImpl(alwaysDenyCondition, alwaysAllowCondition);
        assertThat("showIssuePanel should return false when the first condition returns true",
                showIssuePanel(TEST_USER), is(false));
    }

    @Test
    public void showProjectPanelReturnsFalseWhenFirstConditionIsTrue() {
        setupShowPanelHelperImpl(alwaysDenyCondition, alwaysAllowCondition);
        assertThat("showProjectPanel should return false when the first condition returns true",
                showProjectPanel(TEST_USER), is(false));
    }

    @Test
    public void showIssuePanelReturnsFalseWhenLaterConditionIsTrue() {
        // A denial after a non-denying condition still hides the panel, so an allowing condition
        // must not end the check early.
        setupShowPanelHelperImpl(alwaysAllowCondition, alwaysDenyCondition);
        assertThat("showIssuePanel should return false when a later condition returns true",
                showIssuePanel(TEST_USER), is(false));
    }

    @Test
    public void showProjectPanelReturnsFalseWhenLaterConditionIsTrue() {
        setupShowPanelHelperImpl(alwaysAllowCondition, alwaysDenyCondition);
        assertThat("showProjectPanel should return false when a later condition returns true",
                showProjectPanel(TEST_USER), is(false));
    }

    @Test
    public void showIssuePanelSkipsConditionWhenItThrowsAnException() {
        // exceptionThrowingCondition comes first; the call must return rather than propagate its
        // RuntimeException, and the result must be false with alwaysDenyCondition next.
        setupShowPanelHelperImpl(exceptionThrowingCondition, alwaysDenyCondition);
        assertThat("showIssuePanel should return false when the first condition throws an exception and the next returns false",
                showIssuePanel(TEST_USER), is(false));
    }

    @Test
    public void showProjectPanelSkipsConditionWhenItThrowsAnException() {
        setupShowPanelHelperImpl(exceptionThrowingCondition, alwaysDenyCondition);
        assertThat("showProjectPanel should return false when the first condition throws an exception and the next returns false",
                showProjectPanel(TEST_USER), is(false));
    }

    // Wrapper for the condition tests: forces version control permission and FishEye association
    // true for the given user, then asks about the ISSUE_TAB_FE page with a valid config, so only
    // access conditions can turn the answer false.
    private boolean showIssuePanel(ApplicationUser user) {
        // need to set some additional defaults to ensure the test case doesn't affect if this panel is displayed or not
        when(permissionChecker.hasVersionControlPermissions(issue, user)).thenReturn(true);
        // The Crucible association stays at the default false, which the FE-only association tests
        // show does not hide ISSUE_TAB_FE.
        when(fishEyeManager.isAssociatedWithFishEye(PROJECT_KEY)).thenReturn(true);
        return showPanelHelper.showIssuePanel(issue, user, fishEyeManager, fishEyeConfig, PROJECT_KEY, Boolean.TRUE, ShowPanelHelper.PageType.ISSUE_TAB_FE);
    }

    // Same idea for project panels; the user argument only keys the permission stub, since the
    // panel call gets its user through the context.
    private boolean showProjectPanel(ApplicationUser user) {
        // need to set some additional defaults to ensure the test case doesn't affect if this panel is displayed or not
        when(permissionChecker.hasVersionControlPermissions(project, user)).thenReturn(true);
        when(fishEyeManager.isAssociatedWithFishEye(PROJECT_KEY)).thenReturn(true);
        // Unlike the association tests, this passes PageType.PROJECT_TAB_FE.
        return showPanelHelper.showProjectPanel(context, project, fishEyeManager, PROJECT_KEY, Boolean.TRUE, ShowPanelHelper.PageType.PROJECT_TAB_FE);
    }

    // Both checks are stubbed only for the literal "TST", which equals PROJECT_KEY; any other key
    // answers the mock default of false.
    private void setupFishEyeMangerIsAssociated(boolean fishEye, boolean crucible){
        when(fishEyeManager.isAssociatedWithFishEye("TST")).thenReturn(fishEye);
        when(fishEyeManager.isAssociatedWithCrucible("TST")).thenReturn(crucible);
    }

    private void setupShowPanelHelperImpl(AccessCondition... args) {
        // copyOf keeps argument order and drops duplicates; calling with no arguments yields an
        // empty set, as setUp does.
        final Set<AccessCondition> conditionSet = ImmutableSet.copyOf(args);
        // The same permissionChecker and stashCommitService mocks are passed again, so stubs made
        // in setUp or earlier in a test still apply after a rebuild.
        showPanelHelper = new ShowPanelHelperImpl(this.permissionChecker, conditionSet, stashCommitService);
    }

    private void setupAccessConditions() {
        // deniesAccess takes a directory User, so the stubs are keyed by the converted TEST_USER
        // and Mockito matches later calls to it by equality.
        final User dirUser = ApplicationUsers.toDirectoryUser(TEST_USER);
        when(alwaysAllowCondition.deniesAccess(dirUser)).thenReturn(false);
        when(secondAlwaysAllowCondition.deniesAccess(dirUser)).thenReturn(false);
        when(alwaysDenyCondition.deniesAccess(dirUser)).thenReturn(true);
        // Covers the null-user tests; the cast lets the isNull matcher compile against
        // deniesAccess(User).
        when(alwaysDenyCondition.deniesAccess((User) isNull())).thenReturn(true);
        // Only TEST_USER's directory form throws; a null user gets the unstubbed default of false.
        when(exceptionThrowingCondition.deniesAccess(dirUser)).thenThrow(new RuntimeException("condition threw an exception"));
    }
}
