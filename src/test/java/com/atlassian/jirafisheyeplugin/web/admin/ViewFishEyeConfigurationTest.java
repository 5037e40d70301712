/*
 * Checks the two gates on ViewFishEyeConfiguration.doExecute. The result is "unlicensed" when the
 * license verifier refuses global admins, "securitybreach" when the user lacks the ADMINISTER
 * permission, and "success" when both checks pass. Each test stubs the mocks that the rule
 * prepares, then runs the action that setUp builds fresh.
 */
package com.atlassian.jirafisheyeplugin.web.admin;

import com.atlassian.jira.junit.rules.AvailableInContainer;
import com.atlassian.jira.junit.rules.MockitoMocksInContainer;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.mockito.Answers;
import org.mockito.Mock;
import org.mockito.Mockito;

public class ViewFishEyeConfigurationTest {
    @Rule
    public TestRule mockitoMocksInContainer = MockitoMocksInContainer.forTest(this);

    /**
     * Deep stubs make chained calls on the context return mocks instead of null, so a call reached
     * through it does not yield null.
     */
    @Mock(answer = Answers.RETURNS_DEEP_STUBS) @AvailableInContainer
    JiraAuthenticationContext jiraAuthenticationContext;
    @Mock
    SoftwareLicenseVerifier softwareLicenseVerifier;
    @Mock
    FishEyeInstanceStore fishEyeInstanceStore;
    @Mock
    PermissionManager permissionManager;

    ViewFishEyeConfiguration action;

    @Before
    public void setUp() throws Exception {
        // Only four collaborators get mocks here; every other constructor argument is null.
        action = new ViewFishEyeConfiguration(
                null, permissionManager, null, fishEyeInstanceStore, null, null, null, jiraAuthenticationContext,
                null, null, null, null, null, null, null,
                softwareLicenseVerifier,
                null);
    }

    @Test
    public void shouldPreventExecutionIfNoSoftwareLicense() throws Exception {
        // The permission manager is left unstubbed, so hasPermission would give Mockito's default
        // false; getting "unlicensed" rather than "securitybreach" shows the license check decides
        // first.
        Mockito.when(softwareLicenseVerifier.isAllowedForGlobalAdmins()).thenReturn(false);
        String result = action.doExecute();
        Assert.assertThat(result, Matchers.equalTo("unlicensed"));
    }

    @Test
    public void shouldPreventExecutionIfNoAdminPermission() throws Exception {
        Mockito.when(softwareLicenseVerifier.isAllowedForGlobalAdmins()).thenReturn(true);
        // eq pins the permission to ADMINISTER, while any leaves the user argument open.
        Mockito.when(permissionManager.hasPermission(org.mockito.Matchers.eq(Permissions.ADMINISTER), org.mockito.Matchers.any(ApplicationUser.class))).thenReturn(false);
        String result = action.doExecute();
        Assert.assertThat(result, Matchers.equalTo("securitybreach"));
    }

    @Test
    public void shouldAllowIfHasLicenseAndIsAdmin() throws Exception {
        Mockito.when(softwareLicenseVerifier.isAllowedForGlobalAdmins()).thenReturn(true);
        Mockito.when(permissionManager.hasPermission(org.mockito.Matchers.eq(Permissions.ADMINISTER), org.mockito.Matchers.any(ApplicationUser.class))).thenReturn(true);
        String result = action.doExecute();
        Assert.assertThat(result, Matchers.equalTo("success"));
    }

}
