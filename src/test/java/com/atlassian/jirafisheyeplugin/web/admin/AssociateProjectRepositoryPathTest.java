/*
 * Exercises the license, permission and project-existence checks that
 * AssociateProjectRepositoryPath runs at both entry points, doExecute and doDefault. Each test
 * calls both methods on the same action, so verifier calls are counted twice and both result
 * strings are asserted. The stubs decide which gate fails: an unstubbed Mockito boolean answers
 * false, so a test that stubs nothing fails the first check the action reaches.
 */
package com.atlassian.jirafisheyeplugin.web.admin;

import com.atlassian.jira.junit.rules.MockitoMocksInContainer;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.mockito.Mock;

import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class AssociateProjectRepositoryPathTest {
    /**
     * Created directly with mock(), so it is not one of the fields the rule populates.
     */
    private final Project project = mock(Project.class);
    @Rule
    public TestRule mockitoMocksInContainer = MockitoMocksInContainer.forTest(this);
    AssociateProjectRepositoryPath associateProjectRepositoryPath;
    @Mock
    ProjectManager projectManager;
    @Mock
    SoftwareLicenseVerifier softwareLicenseVerifier;
    @Mock
    PermissionManager permissionManager;
    @Mock
    JiraAuthenticationContext jiraAuthenticationContext;

    @Before
    public void setUp() throws Exception {
        // Only the permission manager, project manager, authentication context and license
        // verifier are supplied; the nulls fill the remaining constructor slots.
        associateProjectRepositoryPath = new AssociateProjectRepositoryPath(
                permissionManager,
                projectManager,
                null,
                null,
                null,
                jiraAuthenticationContext,
                softwareLicenseVerifier,
                null);
    }

    @Test
    public void shouldCallLicenseVerifierWithProject() throws Exception {
        //given
        associateProjectRepositoryPath.setProjectId(16L);
        // Project id 16 resolves to the mock project, so the action gets past the existence check
        // and reaches the project-level license call.
        when(projectManager.getProjectObj(16L)).thenReturn(project);
        when(softwareLicenseVerifier.isAllowedForGlobalAdmins()).thenReturn(true);

        //when
        final String executeResult = associateProjectRepositoryPath.doExecute();
        final String defaultResult = associateProjectRepositoryPath.doDefault();

        //then
        verify(softwareLicenseVerifier, times(2)).isAllowedForProjectAdmins(project);
        assertThat(executeResult, equalTo("unlicensed"));
        assertThat(defaultResult, equalTo("unlicensed"));
    }

    @Test(expected = IllegalStateException.class)
    public void executeShouldCheckForProjectExistence() throws Exception {
        //given
        when(softwareLicenseVerifier.isAllowedForGlobalAdmins()).thenReturn(true);
        // Administer permission is granted for a null user, which is what the unstubbed
        // authentication context returns; with no project id set, the action must throw
        // IllegalStateException rather than return a result name.
        when(permissionManager.hasPermission(Permissions.ADMINISTER, null)).thenReturn(true);

        //when
        associateProjectRepositoryPath.doExecute();
    }

    @Test(expected = IllegalStateException.class)
    public void defaultShouldCheckForProjectExistence() throws Exception {
        //given
        when(softwareLicenseVerifier.isAllowedForGlobalAdmins()).thenReturn(true);
        when(permissionManager.hasPermission(Permissions.ADMINISTER, null)).thenReturn(true);

        //when
        associateProjectRepositoryPath.doDefault();
    }

    /**
     * Permission is unstubbed, so hasPermission answers false; both methods must return
     * "securitybreach" instead of throwing, so a non-admin cannot tell from the outcome whether
     * the project exists.
     */
    @Test
    public void shouldntDiscloseIfProjectExistsToNonAdmin() throws Exception {
        //given
        when(softwareLicenseVerifier.isAllowedForGlobalAdmins()).thenReturn(true);

        //when
        final String executeResult = associateProjectRepositoryPath.doExecute();
        final String defaultResult = associateProjectRepositoryPath.doDefault();

        //then
        assertThat(executeResult, equalTo("securitybreach"));
        assertThat(defaultResult, equalTo("securitybreach"));
    }

    /**
     * With nothing stubbed the global license check answers false; each method consults it once,
     * hence times(2), and both stop with "unlicensed".
     */
    @Test
    public void shouldCallLicenseVerifierToCheckLicense() throws Exception {
        //when
        final String executeResult = associateProjectRepositoryPath.doExecute();
        final String defaultResult = associateProjectRepositoryPath.doDefault();

        //then
        verify(softwareLicenseVerifier, times(2)).isAllowedForGlobalAdmins();
        assertThat(executeResult, equalTo("unlicensed"));
        assertThat(defaultResult, equalTo("unlicensed"));
    }

}
