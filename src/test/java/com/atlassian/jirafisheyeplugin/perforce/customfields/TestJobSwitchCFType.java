/*
 * Tests JobSwitchCFType with Mockito mocks for the authentication context, the Perforce manager
 * and the config store. One test builds a job link from a URL template that holds a "[JOBNAME]"
 * placeholder. The other checks that old job keys reported by the manager reach the Velocity
 * parameters. The container rule is built from this test instance, and setUp stubs the config
 * store to return a concrete default config.
 */
package com.atlassian.jirafisheyeplugin.perforce.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.junit.rules.MockitoMocksInContainer;
import com.atlassian.jira.mock.issue.MockIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jirafisheyeplugin.perforce.PerforceConfigImpl;
import com.atlassian.jirafisheyeplugin.perforce.PerforceConfigStore;
import com.atlassian.jirafisheyeplugin.perforce.PerforceManager;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class TestJobSwitchCFType
{
    @Rule
    public TestRule mocksInContainer = MockitoMocksInContainer.forTest(this);

    JobSwitchCFType jobSwitchCFType;

    private PerforceManager perforceManager;
    private JiraAuthenticationContext authenticationContext;
    private PerforceConfigStore perforceConfigStore;

    @Before
    public void setUp() throws Exception
    {
        authenticationContext = mock(JiraAuthenticationContext.class);
        perforceManager = mock(PerforceManager.class);
        perforceConfigStore = mock(PerforceConfigStore.class);

        // A real config object rather than a mock, returned from getDefaultConfig so the type
        // under test reads concrete values; it carries the same "[JOBNAME]" placeholder that the
        // link test uses.
        PerforceConfigImpl perforceDefaultConfig = new PerforceConfigImpl(0,"1666", "p4", "user1", "", "", 0l, "", "", "", "", "", "[JOBNAME]", null, null, null, null);

        when(perforceConfigStore.getDefaultConfig()).thenReturn(perforceDefaultConfig);


        // The first three constructor arguments are left null; only the last three collaborators
        // are supplied.
        jobSwitchCFType = new JobSwitchCFType(null, null, null, authenticationContext, perforceManager, perforceConfigStore);
    }

    @Test
    public void testConstructViewJobLink()
    {
        // The placeholder sits in the middle of the path, so the assertion checks that it is
        // replaced in place and the trailing "/open" is kept.
        String url = jobSwitchCFType.constructViewJobLink("MYT-15", "http://my.little.issuetracker/browse/[JOBNAME]/open");
        assertThat(url, is("http://my.little.issuetracker/browse/MYT-15/open"));
    }

    @Test
    public void testGetVelocityTemplate_returnsOldJobKeys() throws Exception
    {
        final Issue issue = createIssue("CURRENT-1");
        final List<String> oldIssueKeys = ImmutableList.of("OLDA-1", "OLDB-2");
        // The stub answers only for this exact issue; any other issue gets Mockito's default
        // return.
        when(perforceManager.getOldJobs(org.mockito.Matchers.eq(issue))).thenReturn(oldIssueKeys);

        final Map<String, Object> params = jobSwitchCFType.getVelocityParameters(issue, null, null);
        // "oldjobs" is read as a map keyed by old job key; only its keys are asserted, in any
        // order, and its values are not checked.
        final Map<String, Object> oldjobs = (Map<String, Object>) params.get("oldjobs");
        assertThat(oldjobs, notNullValue());

        assertThat(oldjobs.keySet(), containsInAnyOrder("OLDA-1", "OLDB-2"));
    }

    private MutableIssue createIssue(String issueKey)
    {
        MockIssue issue = new MockIssue(1L);
        issue.setKey(issueKey);
        return issue;
    }
}
