/*
 * Finds the actions of an issue's workflow whose names match the requested one and tries them
 * until one succeeds. Names on both sides are normalised before comparing. Exact matches are tried
 * before prefix matches, and each group keeps the workflow's own action order. Each candidate is
 * validated and then performed through the issue service as the given user. Failures are
 * collected, and the first success ends the search and drops the errors gathered so far.
 */
package com.atlassian.jirafisheyeplugin.commithook.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jirafisheyeplugin.commithook.restbeans.CommitHookErrors;
import com.atlassian.jirafisheyeplugin.util.Either;
import com.opensymphony.workflow.loader.ActionDescriptor;

/**
 * Takes the workflow action that a commit names on an issue. The name is matched ignoring case,
 * with a dash standing for a space: actions of that exact name first, then those whose names begin
 * with it; the first of them that the user may take now is taken.
 */
public class TransitionHandler
{
    private final IssueService issueService;
    private final WorkflowManager workflowManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    public TransitionHandler(IssueService issueService, WorkflowManager workflowManager, JiraAuthenticationContext jiraAuthenticationContext)
    {
        this.issueService = issueService;
        this.workflowManager = workflowManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    /**
     * @param args the action's name first
     * @return the issue after the action, or the errors of each action tried
     */
    public Either<CommitHookErrors, Issue> handle(ApplicationUser user, MutableIssue issue, String commandName, List<String> args)
    {
        // With no argument the wanted name is empty, and every action name starts with it, so
        // every action becomes a prefix candidate.
        final String actionName = args.isEmpty() ? "" : args.get(0);
        final String wanted = normalise(actionName);
        final List<ActionDescriptor> candidates = new ArrayList<ActionDescriptor>();
        final List<ActionDescriptor> prefixMatches = new ArrayList<ActionDescriptor>();
        // Whether an action can be taken from the issue's current state is left to the validation
        // below, not to this loop.
        for (ActionDescriptor action : workflowManager.getWorkflow(issue).getAllActions())
        {
            // For example "Start-Progress" becomes "start progress", an exact match for "start
            // progress" or "START-PROGRESS", while "start" only matches it as a prefix.
            final String name = normalise(action.getName());
            if (name.equals(wanted))
            {
                candidates.add(action);
            }
            else if (name.startsWith(wanted))
            {
                prefixMatches.add(action);
            }
        }
        // Appending puts every exact match ahead of every prefix match, so a longer-named action
        // is tried only after all exact ones fail.
        candidates.addAll(prefixMatches);
        if (candidates.isEmpty())
        {
            return Either.error(CommitHookErrors.of(commandName, issue.getKey(),
                    jiraAuthenticationContext.getI18nHelper().getText("fisheye.commithook.transition.nomatch", actionName)));
        }
        final CommitHookErrors errors = new CommitHookErrors();
        for (ActionDescriptor action : candidates)
        {
            // Fresh, empty input parameters mean no field values are supplied with the transition.
            final IssueService.TransitionValidationResult validation = issueService.validateTransition(user, issue.getId(),
                    action.getId(), issueService.newIssueInputParameters());
            if (!validation.isValid())
            {
                errors.add(commandName, issue.getKey(), validation.getErrorCollection());
                // A candidate that fails validation is skipped and the next one is tried, with its
                // errors kept in case none succeeds.
                continue;
            }
            final IssueService.IssueResult result = issueService.transition(user, validation);
            if (result.isValid())
            {
                // Returning here drops the errors of earlier candidates, so a later success hides
                // earlier failures.
                return Either.value(result.getIssue());
            }
            errors.add(commandName, issue.getKey(), result.getErrorCollection());
        }
        // Reached when every candidate failed without reporting a message, so the caller still
        // gets one error naming the action.
        if (errors.isEmpty())
        {
            errors.add(commandName, issue.getKey(),
                    jiraAuthenticationContext.getI18nHelper().getText("fisheye.commithook.transition.novalid", actionName));
        }
        return Either.error(errors);
    }

    private static String normalise(String name)
    {
        // Locale.ROOT keeps the lowering independent of the server's locale, for example the
        // Turkish dotless i.
        return name.toLowerCase(Locale.ROOT).replace('-', ' ');
    }
}
