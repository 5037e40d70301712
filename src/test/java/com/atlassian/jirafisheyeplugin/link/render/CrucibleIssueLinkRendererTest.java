/*
 * Tests when CrucibleIssueLinkRenderer.shouldDisplay hides or shows a remote issue link, building
 * the renderer directly from Mockito mocks and passing it a link for issue id 0. setUp makes the
 * issue and project lookups succeed; each test then breaks one step (no issue, no project, licence
 * refused, no version-control permission) or allows them all, and asserts the result.
 */
package com.atlassian.jirafisheyeplugin.link.render;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.config.PermissionChecker;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class CrucibleIssueLinkRendererTest extends AbstractFishEyePluginTest
{
    private CrucibleIssueLinkRenderer crucibleIssueLinkRenderer;

    private RemoteIssueLinkBuilder remoteIssueLinkBuilder;

    @Mock
    private JiraAuthenticationContext jiraAuthenticationContext;
    @Mock
    private SoftwareLicenseVerifier softwareLicenseVerifier;
    @Mock
    private Project project;
    @Mock
    private IssueManager issueManager;
    @Mock
    private MutableIssue issue;
    @Mock
    private PermissionChecker permissionChecker;

    @Override
    @Before
    public void setUp() throws Exception
    {
        super.setUp();
        // Built by hand rather than injected; the runner has already created the @Mock fields
        // before this @Before method runs.
        crucibleIssueLinkRenderer = new CrucibleIssueLinkRenderer(permissionChecker, jiraAuthenticationContext, issueManager, softwareLicenseVerifier);
        // Any id works, since the issue lookup below answers for every long.
        remoteIssueLinkBuilder = new RemoteIssueLinkBuilder().issueId(0L);

        // Default path: any issue id resolves to the mocked issue and that issue to the mocked
        // project; tests that need a null override one of these stubs, and Mockito answers with
        // the latest stub.
        Mockito.when(issueManager.getIssueObject(Matchers.anyLong())).thenReturn(issue);
        Mockito.when(issue.getProjectObject()).thenReturn(project);
    }

    @Test
    public void testShouldDisplayWhenIssueIsNull()
    {
        // Overrides the setUp stub so the lookup yields null for every id.
        Mockito.when(issueManager.getIssueObject(Matchers.anyLong())).thenReturn(null);
        boolean result = crucibleIssueLinkRenderer.shouldDisplay(remoteIssueLinkBuilder.build());
        assertFalse("shouldDisplay should be disabled when issue is null", result);
    }

    @Test
    public void testShouldDisplayWhenSoftwareLicenseValidation()
    {
        // The licence check is refused for any project and user; the permission checker is left
        // unstubbed.
        Mockito.when(softwareLicenseVerifier.isAllowedForSoftwareUsers(Matchers.any(Project.class), Matchers.any(ApplicationUser.class))).thenReturn(false);
        boolean result = crucibleIssueLinkRenderer.shouldDisplay(remoteIssueLinkBuilder.build());
        assertFalse("shouldDisplay should be disabled when any software license conditions validated", result);
    }

    @Test
    public void testShouldDisplayWhenProjectObjectIsNull()
    {
        // The issue resolves but has no project; the licence verifier stays unstubbed here.
        Mockito.when(issue.getProjectObject()).thenReturn(null);
        boolean result = crucibleIssueLinkRenderer.shouldDisplay(remoteIssueLinkBuilder.build());
        assertFalse("shouldDisplay should be disabled when issue doesn't have project object", result);
    }

    @Test
    public void testShouldDisplayWhenUserHasNoViewDevToolsPermissions()
    {
        Mockito.when(softwareLicenseVerifier.isAllowedForSoftwareUsers(Matchers.any(Project.class), Matchers.any(ApplicationUser.class))).thenReturn(true);
        // The licence passes, so the permission answer alone decides; the casts give the untyped
        // anyObject matchers the parameter types of the call.
        Mockito.when(permissionChecker.hasVersionControlPermissions((Issue) Matchers.anyObject(), (ApplicationUser) Matchers.anyObject())).thenReturn(false);

        boolean result = crucibleIssueLinkRenderer.shouldDisplay(remoteIssueLinkBuilder.build());
        assertFalse("shouldDisplay should be disabled when user doesn't have devtools permissions", result);
    }

    @Test
    public void testShouldDisplayWhenUserHasViewDevToolsPermissionsAndLicenses()
    {
        // Licence and permission both stubbed true, the one case expected to display.
        Mockito.when(softwareLicenseVerifier.isAllowedForSoftwareUsers(Matchers.any(Project.class), Matchers.any(ApplicationUser.class))).thenReturn(true);
        Mockito.when(permissionChecker.hasVersionControlPermissions((Issue) Matchers.anyObject(), (ApplicationUser) Matchers.anyObject())).thenReturn(true);

        boolean result = crucibleIssueLinkRenderer.shouldDisplay(remoteIssueLinkBuilder.build());
        assertTrue("shouldDisplay should be enabled when has software licenses check and devtools permissions", result);
    }
}
