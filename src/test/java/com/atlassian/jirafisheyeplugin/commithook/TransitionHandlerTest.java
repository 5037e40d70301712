/*
 * Tests how TransitionHandler turns a commit-hook transition command into a workflow action on an
 * issue, using only Mockito mocks. setUp builds a workflow of three actions whose names differ by
 * case, spacing and length. It ties each action id to its own validation result, issue result,
 * resulting issue and error collection, then builds the handler. Each test chooses which
 * transitions validate through setValid and calls handle with one command argument. It then tells
 * which action ran by whether issue1, issue2 or issue3 comes back, and the i18n helper echoes its
 * arguments so error text can be inspected.
 */
package com.atlassian.jirafisheyeplugin.commithook;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jirafisheyeplugin.commithook.handlers.TransitionHandler;
import com.atlassian.jirafisheyeplugin.commithook.restbeans.CommitHookErrors;
import com.atlassian.jirafisheyeplugin.util.Either;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import junit.framework.TestCase;

import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.when;

public class TransitionHandlerTest extends TestCase
{
    /**
     * Error entries are expected to carry this key, which comes from the stubbed issue.getKey().
     */
    private static final String ISSUE_KEY = "PROJ-999";
    /**
     * The stubs match validateTransition on this id with eq, so a call with any other id gets
     * Mockito's default null result.
     */
    private static final long ISSUE_ID = 1;
    private static final String FAKE_ERROR_MESSAGE = "*fake error message*";

    @Mock
    private IssueService issueService;
    @Mock
    private WorkflowManager workflowManager;
    @Mock
    private ApplicationUser user;
    @Mock
    private MutableIssue issue;
    @Mock
    private JiraWorkflow workflow;
    @Mock
    private ActionDescriptor actionDescriptor1;
    @Mock
    private ActionDescriptor actionDescriptor2;
    @Mock
    private ActionDescriptor actionDescriptor3;

    /**
     * The three names share the prefix 'comm' when case is ignored, so the command 'comm' can
     * match every action, while only action 1 contains a space.
     */
    private static final String ACTION_NAME_1 = "coMMando man";
    private static final String ACTION_NAME_2 = "coMM";
    private static final String ACTION_NAME_3 = "coMMand";

    /**
     * The first command is expected to select action 1, with the dash standing for its space. The
     * second should prefer action 2, which equals it apart from case, and the third matches no
     * action.
     */
    private static final String ACTION_NAME_MATCHES_1 = "commando-man";
    private static final String ACTION_NAME_MATCHES_ALL = "comm";
    private static final String ACTION_NAME_MATCHES_NONE = "not-matching";

    /**
     * One validation result, issue result, resulting issue and error collection per action; the
     * numeric suffix is the action id they are tied to in setupTransitionHandler.
     */
    @Mock
    private IssueService.TransitionValidationResult validationResult1;
    @Mock
    private IssueService.TransitionValidationResult validationResult2;
    @Mock
    private IssueService.TransitionValidationResult validationResult3;
    @Mock
    private IssueService.IssueResult issueResult1;
    @Mock
    private IssueService.IssueResult issueResult2;
    @Mock
    private IssueService.IssueResult issueResult3;
    @Mock
    private MutableIssue issue1;
    @Mock
    private MutableIssue issue2;
    @Mock
    private MutableIssue issue3;
    @Mock
    private ErrorCollection errorCollection1;
    @Mock
    private ErrorCollection errorCollection2;
    @Mock
    private ErrorCollection errorCollection3;

    @Mock
    private JiraAuthenticationContext jiraAuthenticationContext;
    @Mock
    private I18nHelper i18nHelper;

    private TransitionHandler transitionHandler;

    @Override
    public void setUp()
    {
        // Must run before any stubbing so the @Mock fields are non-null when when(...) is called
        // on them.
        MockitoAnnotations.initMocks(this);
        setupTransitionHandler();
    }

    private void setupTransitionHandler()
    {
        when(issue.getKey()).thenReturn(ISSUE_KEY);
        when(issue.getId()).thenReturn(ISSUE_ID);
        // Actions are reachable only through the workflow of this exact issue; any other issue
        // gets a null workflow.
        when(workflowManager.getWorkflow(issue)).thenReturn(workflow);

        when(workflow.getAllActions()).thenReturn(Arrays.asList(actionDescriptor1, actionDescriptor2, actionDescriptor3));

        when(actionDescriptor1.getName()).thenReturn(ACTION_NAME_1);
        when(actionDescriptor2.getName()).thenReturn(ACTION_NAME_2);
        when(actionDescriptor3.getName()).thenReturn(ACTION_NAME_3);

        when(actionDescriptor1.getId()).thenReturn(1);
        when(actionDescriptor2.getId()).thenReturn(2);
        when(actionDescriptor3.getId()).thenReturn(3);

        // Each action id leads to its own validation result; anyObject on the input parameters
        // leaves whatever parameters the handler builds unchecked.
        when(issueService.validateTransition(eq(user), eq(ISSUE_ID), eq(1), (IssueInputParameters) Matchers.anyObject())).thenReturn(validationResult1);
        when(issueService.validateTransition(eq(user), eq(ISSUE_ID), eq(2), (IssueInputParameters) Matchers.anyObject())).thenReturn(validationResult2);
        when(issueService.validateTransition(eq(user), eq(ISSUE_ID), eq(3), (IssueInputParameters) Matchers.anyObject())).thenReturn(validationResult3);

        // Transition is keyed on the validation result, so the chain stays per action: validating
        // id 2 gives validationResult2, then issueResult2 and finally issue2.
        when(issueService.transition(eq(user), eq(validationResult1))).thenReturn(issueResult1);
        when(issueService.transition(eq(user), eq(validationResult2))).thenReturn(issueResult2);
        when(issueService.transition(eq(user), eq(validationResult3))).thenReturn(issueResult3);

        // Both stages of one action share a single error collection, so messages set in setValid
        // show up during validation and during the transition alike.
        when(validationResult1.getErrorCollection()).thenReturn(errorCollection1);
        when(validationResult2.getErrorCollection()).thenReturn(errorCollection2);
        when(validationResult3.getErrorCollection()).thenReturn(errorCollection3);

        when(issueResult1.getErrorCollection()).thenReturn(errorCollection1);
        when(issueResult2.getErrorCollection()).thenReturn(errorCollection2);
        when(issueResult3.getErrorCollection()).thenReturn(errorCollection3);

        when(issueResult1.getIssue()).thenReturn(issue1);
        when(issueResult2.getIssue()).thenReturn(issue2);
        when(issueResult3.getIssue()).thenReturn(issue3);

        // getErrors is always an empty map; failure text is carried only by getErrorMessages,
        // which each test sets through setValid.
        when(errorCollection1.getErrors()).thenReturn(new HashMap<String, String>());
        when(errorCollection2.getErrors()).thenReturn(new HashMap<String, String>());
        when(errorCollection3.getErrors()).thenReturn(new HashMap<String, String>());

        when(jiraAuthenticationContext.getI18nHelper()).thenReturn(i18nHelper);
        // Joins every argument with no separator, e.g. getText("key", "not-matching") gives
        // "keynot-matching", so message parameters stay visible without a translation bundle.
        Answer<String> anyGetTextCall = new Answer<String>()
        {
            public String answer(InvocationOnMock invocationOnMock) throws Throwable
            {
                final Object[] arguments = invocationOnMock.getArguments();
                StringBuilder output = new StringBuilder();
                for(Object obj : arguments)
                {
                    output.append(obj);
                }
                return output.toString();
            }
        };
        // Covers getText with one to five String arguments; overloads taking other argument types
        // stay unstubbed and return null.
        when(i18nHelper.getText(anyString())).thenAnswer(anyGetTextCall);
        when(i18nHelper.getText(anyString(), anyString())).thenAnswer(anyGetTextCall);
        when(i18nHelper.getText(anyString(), anyString(), anyString())).thenAnswer(anyGetTextCall);
        when(i18nHelper.getText(anyString(), anyString(), anyString(), anyString())).thenAnswer(anyGetTextCall);
        when(i18nHelper.getText(anyString(), anyString(), anyString(), anyString(), anyString())).thenAnswer(anyGetTextCall);

        // setUp runs before each test, so every test gets a fresh handler over freshly stubbed
        // mocks.
        transitionHandler = new TransitionHandler(issueService, workflowManager, jiraAuthenticationContext);
    }

    /**
     * Convenience method when setting up valid/invalid transitions.
     *
     * @param isValid the flag indicating if the action should be valid or not.
     * @param validation the validation result you want to set to valid/invalid.
     * @param result the result matching the validation result.
     * @param errorCollection the error collection matching the validation result.
     * @param errors messages to set within the error collection.
     */
    private void setValid(boolean isValid, IssueService.TransitionValidationResult validation, IssueService.IssueResult result, ErrorCollection errorCollection, String... errors)
    {
        // Validation and transition outcomes are set together, so an action is never valid at one
        // stage and invalid at the other; with no error strings given, the message list is empty.
        when(validation.isValid()).thenReturn(isValid);
        when(result.isValid()).thenReturn(isValid);
        when(errorCollection.getErrorMessages()).thenReturn(Arrays.asList(errors));
    }

    @Test
    public void testValidTransitionWithDash()
    {
        //given
        setValid(true, validationResult1, issueResult1, errorCollection1);
        setValid(true, validationResult2, issueResult2, errorCollection2);
        setValid(true, validationResult3, issueResult3, errorCollection3);

        //when
        Either<CommitHookErrors, Issue> result = transitionHandler.handle(user, issue, CommandType.TRANSITION.getName(), Arrays.asList(ACTION_NAME_MATCHES_1));

        //then
        assertFalse("Valid command '" + ACTION_NAME_MATCHES_1 + "' should have no errors.", result.hasError());
        // issue1 is reachable only through action id 1, so getting it proves 'commando-man'
        // resolved to 'coMMando man'.
        assertEquals(String.format("'%s' should match '%s'.", ACTION_NAME_MATCHES_1, ACTION_NAME_1), issue1, result.getValue());
    }

    @Test
    public void testValidTransitionExactMatchesHavePrecedence()
    {
        //given
        setValid(true, validationResult1, issueResult1, errorCollection1);
        setValid(true, validationResult2, issueResult2, errorCollection2);
        setValid(true, validationResult3, issueResult3, errorCollection3);

        //when
        Either<CommitHookErrors, Issue> result = transitionHandler.handle(user, issue, CommandType.TRANSITION.getName(), Arrays.asList(ACTION_NAME_MATCHES_ALL));

        //then
        assertFalse("Valid command '" + ACTION_NAME_MATCHES_ALL + "' should have no errors.", result.hasError());
        // 'comm' is a case-insensitive prefix of all three names, yet issue2 is expected, so
        // 'coMM', equal to the command apart from case, must win over the longer names.
        assertEquals(String.format("'%s' should match '%s'.", ACTION_NAME_MATCHES_ALL, ACTION_NAME_2), issue2, result.getValue());
    }

    @Test
    public void testExactMatchFallsbackIfNotValid()
    {
        //given
        setValid(true, validationResult1, issueResult1, errorCollection1);
        // The exact match (action 2) and action 3 both fail validation, leaving action 1 as the
        // only valid candidate.
        setValid(false, validationResult2, issueResult2, errorCollection2, FAKE_ERROR_MESSAGE);
        setValid(false, validationResult3, issueResult3, errorCollection3, FAKE_ERROR_MESSAGE);

        //when
        Either<CommitHookErrors, Issue> result = transitionHandler.handle(user, issue, CommandType.TRANSITION.getName(), Arrays.asList(ACTION_NAME_MATCHES_ALL));

        //then
        if(result.hasError())
            assertFalse(result.getError().getErrors().get(0).getMessage(), true);
        assertFalse("Valid command '" + ACTION_NAME_MATCHES_ALL + "' should have no errors.", result.hasError());
        // issue1 shows the handler passed over the invalid actions 2 and 3 and carried out action
        // 1.
        assertEquals(String.format("'%s' should fallback to '%s'.", ACTION_NAME_MATCHES_ALL, ACTION_NAME_1), issue1, result.getValue());
    }

    @Test
    public void testInvalidTransitionNoActions()
    {
        //given
        when(workflow.getAllActions()).thenReturn(new ArrayList< ActionDescriptor >());

        //when
        Either<CommitHookErrors, Issue> result = transitionHandler.handle(user, issue, CommandType.TRANSITION.getName(), Arrays.asList(ACTION_NAME_MATCHES_ALL));

        //then
        assertFalse("Invalid command should have no returned entity.", result.hasValue());
        assertFalse("There should be errors present.", result.getError().isEmpty());

        // Only the first error is checked: its command and issue key must be filled in whatever
        // the reason for failure.
        CommitHookErrors.CommitHookError firstError = result.getError().getErrors().get(0);
        assertEquals("Error should be for a TRANSITION", CommandType.TRANSITION.getName(), firstError.getCommand());
        assertEquals("Error should have correct issue key", ISSUE_KEY, firstError.getIssueKey());
    }

    @Test
    public void testInvalidTransitionNoValidActions()
    {
        //given
        setValid(false, validationResult1, issueResult1, errorCollection1, FAKE_ERROR_MESSAGE);
        // Every action that 'comm' can match fails validation, so no fallback remains and an error
        // result is expected.
        setValid(false, validationResult2, issueResult2, errorCollection2, FAKE_ERROR_MESSAGE);
        setValid(false, validationResult3, issueResult3, errorCollection3, FAKE_ERROR_MESSAGE);

        //when
        Either<CommitHookErrors, Issue> result = transitionHandler.handle(user, issue, CommandType.TRANSITION.getName(), Arrays.asList(ACTION_NAME_MATCHES_ALL));

        //then
        assertFalse("Invalid command should have no returned entity.", result.hasValue());
        assertFalse("There should be errors present.", result.getError().isEmpty());

        CommitHookErrors.CommitHookError firstError = result.getError().getErrors().get(0);
        assertEquals("Error should be for a TRANSITION", CommandType.TRANSITION.getName(), firstError.getCommand());
        assertEquals("Error should have correct issue key", ISSUE_KEY, firstError.getIssueKey());
    }

    @Test
    public void testInvalidTransitionNoMatchingActions()
    {
        //given
        setValid(true, validationResult1, issueResult1, errorCollection1);
        setValid(true, validationResult2, issueResult2, errorCollection2);
        setValid(true, validationResult3, issueResult3, errorCollection3);

        //when
        Either<CommitHookErrors, Issue> result = transitionHandler.handle(user, issue, CommandType.TRANSITION.getName(), Arrays.asList(ACTION_NAME_MATCHES_NONE));

        //then
        assertFalse("Invalid command should have no returned entity.", result.hasValue());
        assertFalse("There should be errors present.", result.getError().isEmpty());

        CommitHookErrors.CommitHookError firstError = result.getError().getErrors().get(0);
        assertEquals("Error should be for a TRANSITION", CommandType.TRANSITION.getName(), firstError.getCommand());
        assertEquals("Error should have correct issue key", ISSUE_KEY, firstError.getIssueKey());
        // The text can contain the command only because the i18n answer echoes its arguments, so
        // this checks the handler passes the unmatched command as a message parameter.
        assertTrue("Error message contains failing transition command. was: " + firstError.getMessage(), firstError.getMessage().contains(ACTION_NAME_MATCHES_NONE));
    }
}
