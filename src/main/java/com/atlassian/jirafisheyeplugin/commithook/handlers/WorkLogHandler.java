package com.atlassian.jirafisheyeplugin.commithook.handlers;

import java.util.Date;
import java.util.List;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParametersImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogResult;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jirafisheyeplugin.commithook.restbeans.CommitHookErrors;
import com.atlassian.jirafisheyeplugin.util.Either;

/**
 * Logs the work that a commit names on an issue, lowering the issue's remaining estimate.
 */
public class WorkLogHandler
{
    private final WorklogService worklogService;

    public WorkLogHandler(WorklogService worklogService)
    {
        this.worklogService = worklogService;
    }

    /**
     * @param args the time spent first (e.g. "1h"), then the words of the comment
     * @return the stored work log, or the errors of its validation
     */
    public Either<CommitHookErrors, Worklog> handle(ApplicationUser user, MutableIssue issue, String commandName, List<String> args)
    {
        final JiraServiceContext context = new JiraServiceContextImpl(user);
        final WorklogResult result = worklogService.validateCreate(context, WorklogInputParametersImpl.builder()
                .issue(issue)
                .timeSpent(args.isEmpty() ? "" : args.get(0))
                .comment(args.isEmpty() ? "" : String.join(" ", args.subList(1, args.size())))
                .startDate(new Date())
                .build());
        if (context.getErrorCollection().hasAnyErrors())
        {
            final CommitHookErrors errors = new CommitHookErrors();
            errors.add(commandName, issue.getKey(), context.getErrorCollection());
            return Either.error(errors);
        }
        return Either.value(worklogService.createAndAutoAdjustRemainingEstimate(context, result, true));
    }
}
