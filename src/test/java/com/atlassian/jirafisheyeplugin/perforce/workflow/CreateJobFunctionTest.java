/*
 * Tests that CreateJobFunction does its Perforce work only when the software licence verifier
 * allows the issue's project for the calling user. @InjectMocks builds the function from the
 * mocked manager, custom field manager and verifier. The container rule makes the UserManager mock
 * available, and it is stubbed to turn the workflow context's username into the mock user. The
 * workflow variables carry the issue and a MockWorkflowContext naming that user.
 */
package com.atlassian.jirafisheyeplugin.perforce.workflow;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.junit.rules.AvailableInContainer;
import com.atlassian.jira.junit.rules.MockitoMocksInContainer;
import com.atlassian.jira.mock.issue.MockIssue;
import com.atlassian.jira.mock.workflow.MockWorkflowContext;
import com.atlassian.jira.project.MockProject;
import com.atlassian.jira.user.MockApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.perforce.PerforceManager;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.mockito.InjectMocks;
import org.mockito.Mock;

import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

public class CreateJobFunctionTest
{
    private final MockApplicationUser user = new MockApplicationUser("user");

    @Mock PerforceManager perforceManager;
    @Mock CustomFieldManager customFieldManager;
    @Mock SoftwareLicenseVerifier softwareLicenseVerifier;

    @InjectMocks CreateJobFunction createJobFunction;

    @Rule
    public TestRule mockitoMocksInContainer = MockitoMocksInContainer.forTest(this);
    @AvailableInContainer
    @Mock UserManager userManager;

    final MockIssue issue = new MockIssue(12L);
    final MockProject project = new MockProject(21L);

    @Before
    public void setUp() throws Exception
    {
        // The project must be set because the verifier is checked against the issue's project;
        // without it the verify calls below would not match.
        issue.setProjectObject(project);

        when(userManager.getUserByKey(user.getUsername())).thenReturn(user);
    }

    @Test
    public void shouldNotCreateJobIfNoSoftwareLicense() throws Exception
    {
        Map<String, Object> vars = ImmutableMap.of(
                "issue", issue,
                "context", new MockWorkflowContext(user.getUsername())
        );

        // Runs with empty arguments and a null property set; the outcome depends only on the
        // variables map and the mocks.
        createJobFunction.execute(vars, Collections.<String, String>emptyMap(), null);

        verify(softwareLicenseVerifier, times(1)).isAllowedForSoftwareUsers(project, user);
        // The verifier is not stubbed here, so it returns Mockito's default false and the manager
        // must not be touched at all.
        verifyNoMoreInteractions(perforceManager);
    }

    @Test
    public void shouldCreateJobIfSoftwareLicense() throws Exception
    {
        Map<String, Object> vars = ImmutableMap.of(
                "issue", issue,
                "context", new MockWorkflowContext(user.getUsername())
        );

        when(softwareLicenseVerifier.isAllowedForSoftwareUsers(project, user)).thenReturn(true);
        when(perforceManager.requiresJob(issue)).thenReturn(true);

        createJobFunction.execute(vars, Collections.<String, String>emptyMap(), null);

        // Only checks that requiresJob is consulted once the licence check passes; job creation
        // itself is not verified.
        verify(perforceManager).requiresJob(issue);
    }
}
