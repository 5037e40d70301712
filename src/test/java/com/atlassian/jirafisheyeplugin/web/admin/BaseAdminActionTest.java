/*
 * Unit-tests BaseAdminAction.isActionAllowed, which returns an empty Optional when an admin action
 * may proceed and otherwise the result name to stop with. The cases vary the global license, the
 * project-level license calls and ADMINISTER permission, with and without a project. Together they
 * show "unlicensed" for a failed license check, "securitybreach" for missing permission, and that
 * the license outcome is reported even when permission is also absent.
 */
package com.atlassian.jirafisheyeplugin.web.admin;

import com.atlassian.jira.junit.rules.AvailableInContainer;
import com.atlassian.jira.junit.rules.MockitoMocksInContainer;
import com.atlassian.jira.project.MockProject;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.MockApplicationUser;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.web.renderer.UnlicensedSoftwareRenderer;

import java.util.Optional;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.mockito.Answers;
import org.mockito.Mock;

import static org.mockito.Mockito.when;

public class BaseAdminActionTest {
    @Mock
    SoftwareLicenseVerifier softwareLicenseVerifier;
    @Mock
    PermissionManager permissionManager;
    @Rule
    public TestRule mockitoMocksInContainer = MockitoMocksInContainer.forTest(this);
    @Mock(answer = Answers.RETURNS_DEEP_STUBS)
    @AvailableInContainer
    JiraAuthenticationContext jiraAuthenticationContext;
    @Mock
    UnlicensedSoftwareRenderer unlicensedSoftwareRenderer;
    /**
     * Both user getters on the context return this user, and every permission stub is keyed on it.
     */
    ApplicationUser user = new MockApplicationUser("u1");
    BaseAdminAction action;

    private final Project project = new MockProject(1L);

    @Before
    public void setUp() throws Exception {
        when(jiraAuthenticationContext.getLoggedInUser()).thenReturn(user);
        when(jiraAuthenticationContext.getUser()).thenReturn(user);
        // The empty anonymous body gives a concrete instance with no overrides, so the base class
        // logic is tested as it is.
        action = new BaseAdminAction(jiraAuthenticationContext, permissionManager, softwareLicenseVerifier, unlicensedSoftwareRenderer) {
        };
    }

    @Test
    public void shouldAllowForProject() throws Exception {
        when(softwareLicenseVerifier.isAllowedForGlobalAdmins()).thenReturn(true);
        when(softwareLicenseVerifier.isAllowedForProjectAdmins(project)).thenReturn(true);
        // All three checks pass for this user and project, so the expected result is an empty
        // Optional.
        when(permissionManager.hasPermission(Permissions.ADMINISTER, user)).thenReturn(true);

        Optional<String> allowed = action.isActionAllowed(Optional.of(project));
        Assert.assertEquals(allowed, Optional.empty());
    }

    @Test
    public void shouldAllowForNonProject() throws Exception {
        when(softwareLicenseVerifier.isAllowedForGlobalAdmins()).thenReturn(true);
        when(permissionManager.hasPermission(Permissions.ADMINISTER, user)).thenReturn(true);

        // With no project, the global license and permission stubs are enough to get an empty
        // result.
        Optional<String> allowed = action.isActionAllowed(Optional.empty());
        Assert.assertEquals(allowed, Optional.empty());
    }

    @Test
    public void shouldForbidIfNotAdmin() throws Exception {
        when(softwareLicenseVerifier.isAllowedForGlobalAdmins()).thenReturn(true);
        when(softwareLicenseVerifier.isAllowedForProjectAdmins(project)).thenReturn(true);

        // Both licenses pass but permission is unstubbed and answers false, so the result is
        // "securitybreach".
        Optional<String> allowed = action.isActionAllowed(Optional.of(project));
        Assert.assertEquals(allowed, Optional.of("securitybreach"));
    }

    @Test
    public void shouldForbidForProjectIfNotAdmin() throws Exception {
        when(softwareLicenseVerifier.isAllowedForGlobalAdmins()).thenReturn(true);

        Optional<String> allowed = action.isActionAllowed(Optional.empty());
        Assert.assertEquals(allowed, Optional.of("securitybreach"));
    }

    @Test
    public void shouldForbidIfNoLicense() throws Exception {
        // Permission is unstubbed here too, yet the answer is "unlicensed", so a failed global
        // license is reported ahead of the missing permission.
        when(softwareLicenseVerifier.isAllowedForGlobalAdmins()).thenReturn(false);

        Optional<String> allowed = action.isActionAllowed(Optional.of(project));
        Assert.assertEquals(allowed, Optional.of("unlicensed"));
    }

    @Test
    public void shouldForbidIfNotSoftwareProject() throws Exception {
        when(softwareLicenseVerifier.isAllowedForGlobalAdmins()).thenReturn(true);
        // Global license and permission pass, but both project-level verifier calls answer false,
        // isAllowedForProjectAdmins by default, so the project is refused as "unlicensed".
        when(softwareLicenseVerifier.isAllowedForSoftwareUsers(project, user)).thenReturn(false);
        when(permissionManager.hasPermission(Permissions.ADMINISTER, user)).thenReturn(true);

        Optional<String> allowed = action.isActionAllowed(Optional.of(project));
        Assert.assertEquals(allowed, Optional.of("unlicensed"));
    }
}
