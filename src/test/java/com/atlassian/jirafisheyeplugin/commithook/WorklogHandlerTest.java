/*
 * Tests WorkLogHandler turning a log-work command and its arguments into a worklog through a
 * mocked WorklogService. Each test calls setupWorklogHandler before handle. It stubs the issue and
 * makes validateCreate optionally add error messages to the service context it receives, then
 * builds the handler. Without errors, the result should be the worklog returned by
 * createAndAutoAdjustRemainingEstimate; with errors, those messages should come back as
 * commit-hook errors.
 */
package com.atlassian.jirafisheyeplugin.commithook;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogResult;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.MockApplicationUser;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.commithook.handlers.WorkLogHandler;
import com.atlassian.jirafisheyeplugin.commithook.restbeans.CommitHookErrors;
import com.atlassian.jirafisheyeplugin.util.Either;

import java.util.Arrays;

import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.when;

public class WorklogHandlerTest extends AbstractFishEyePluginTest
{
    private static final String ISSUE_KEY = "PROJ-999";
    private static final long ISSUE_ID = 1;

    @Mock
    private WorklogService worklogService;
    /**
     * A real MockApplicationUser rather than a Mockito mock, so initMocks leaves it as it is.
     */
    private ApplicationUser user = new MockApplicationUser("user");
    @Mock
    private MutableIssue issue;
    @Mock
    private WorklogResult worklogResult;
    @Mock
    private Worklog worklog;

    private WorkLogHandler worklogHandler;

    @Override
    public void setUp() throws Exception
    {
        super.setUp();
        // Runs after the base class setUp; mocks exist afterwards but nothing is stubbed until
        // setupWorklogHandler is called.
        MockitoAnnotations.initMocks(this);
    }

    /**
     * Each string in errors becomes an error message during validation; calling it with none makes
     * validation succeed.
     */
    private void setupWorklogHandler(final String... errors)
    {
        when(issue.getKey()).thenReturn(ISSUE_KEY);
        when(issue.getId()).thenReturn(ISSUE_ID);

        when(worklogService.validateCreate((JiraServiceContext) org.mockito.Matchers.anyObject(), (WorklogInputParameters) org.mockito.Matchers.anyObject()))
                .thenAnswer(new Answer<Object>()
                {
                    @Override
                    public Object answer(InvocationOnMock invocationOnMock) throws Throwable
                    {
                        if(errors.length > 0)
                        {
                            // The cast requires the handler to pass a JiraServiceContextImpl
                            // first, or the answer throws ClassCastException. Errors go into that
                            // context rather than the returned result, so the handler must read
                            // failures from its own service context.
                            JiraServiceContextImpl serviceContext = (JiraServiceContextImpl)invocationOnMock.getArguments()[0];
                            serviceContext.getErrorCollection().addErrorMessages(Arrays.asList(errors));
                        }
                        return worklogResult;
                    }
                });

        // Only the exact worklogResult handed out by validation yields the worklog; anyBoolean
        // leaves the handler's choice of flag unchecked.
        when(worklogService.createAndAutoAdjustRemainingEstimate((JiraServiceContext) org.mockito.Matchers.anyObject(), org.mockito.Matchers.eq(worklogResult), org.mockito.Matchers.anyBoolean())).thenReturn(worklog);

        worklogHandler = new WorkLogHandler(worklogService);
    }

    @Test
    public void testValidWorklog()
    {
        //given
        setupWorklogHandler();

        //when
        Either<CommitHookErrors, Worklog> result = worklogHandler.handle(user, issue, CommandType.LOG_WORK.getName(), Arrays.asList("10m"));

        //then
        assertFalse("Valid worklogging should have no errors.", result.hasError());
        // Getting the very worklog stubbed above shows the validation result was passed on to
        // creation.
        assertEquals("Should return worklog from createAndAutoAdjustRemainingEstimate", worklog, result.getValue());
    }

    @Test
    public void testValidWorklogWithComment()
    {
        //given
        setupWorklogHandler();

        //when
        Either<CommitHookErrors, Worklog> result = worklogHandler.handle(user, issue, CommandType.LOG_WORK.getName(), Arrays.asList("10m", "comment"));

        //then
        assertFalse("Valid worklogging should have no errors.", result.hasError());
        assertEquals("Should return worklog from createAndAutoAdjustRemainingEstimate", worklog, result.getValue());
    }

    @Test
    public void testInvalidTime()
    {
        // The mock never parses '10mmm'; the failure comes only from this injected message, which
        // must reach the returned error unchanged.
        String error = "Invalid time.";
        //given
        setupWorklogHandler(error);

        //when
        Either<CommitHookErrors, Worklog> result = worklogHandler.handle(user, issue, CommandType.LOG_WORK.getName(), Arrays.asList("10mmm"));

        //then
        assertTrue("Invalid worklogging should have errors.", result.hasError());
        final CommitHookErrors.CommitHookError firstError = result.getError().getErrors().get(0);
        assertEquals("Error should be for LOG_WORK", CommandType.LOG_WORK.getName(), firstError.getCommand());
        assertEquals("Error should have correct issue key", ISSUE_KEY, firstError.getIssueKey());
        assertEquals("Should use error provided", error, firstError.getMessage());
    }
}
