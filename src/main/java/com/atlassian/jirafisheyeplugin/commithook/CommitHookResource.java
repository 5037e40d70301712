/*
 * Serves a POST endpoint that takes a JSON body naming one committer, one issue and a list of
 * commands. The user and the issue are looked up once, then the commands are walked in order.
 * TRANSITION goes to the transition handler and any other known command to the work-log handler. A
 * handler's success value is dropped and its errors are merged into one list, which is the
 * response body. An empty list therefore means every command was carried out.
 */
package com.atlassian.jirafisheyeplugin.commithook;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jirafisheyeplugin.commithook.handlers.TransitionHandler;
import com.atlassian.jirafisheyeplugin.commithook.handlers.WorkLogHandler;
import com.atlassian.jirafisheyeplugin.commithook.restbeans.CommitCommands;
import com.atlassian.jirafisheyeplugin.commithook.restbeans.CommitHookErrors;
import com.atlassian.jirafisheyeplugin.util.Either;

/**
 * Receives the commands of a commit for an issue and hands each to its handler, as the committer;
 * answers with the errors of every command (none when all were carried out).
 */
@Path("commithook")
public class CommitHookResource
{
    private final UserManager userManager;
    private final IssueManager issueManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final TransitionHandler transitionHandler;
    private final WorkLogHandler workLogHandler;

    public CommitHookResource(UserManager userManager, IssueManager issueManager, JiraAuthenticationContext jiraAuthenticationContext,
            TransitionHandler transitionHandler, WorkLogHandler workLogHandler)
    {
        this.userManager = userManager;
        this.issueManager = issueManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.transitionHandler = transitionHandler;
        this.workLogHandler = workLogHandler;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public CommitHookErrors execute(CommitCommands commitCommands)
    {
        // Messages are translated through the request's authentication context, not for the
        // committer named in the body.
        final I18nHelper i18n = jiraAuthenticationContext.getI18nHelper();
        final CommitHookErrors errors = new CommitHookErrors();
        final String issueKey = commitCommands.getIssueKey();
        // Looked up once for all commands; a null here does not end the request, it gives every
        // command its own no-user error.
        final ApplicationUser user = userManager.getUserByName(commitCommands.getUser());
        final MutableIssue issue = issueManager.getIssueObject(issueKey);
        // Never null, because the body bean turns a missing command list into an empty one; an
        // empty list returns an empty error list.
        for (CommitCommands.Command command : commitCommands.getCommands())
        {
            final CommandType type = CommandType.fromName(command.getName());
            // The checks run in this order, so a command with an unknown name on a missing issue
            // reports only the missing issue.
            if (user == null)
            {
                // String.valueOf lets a missing user field appear as "null" in the message instead
                // of breaking the formatting.
                errors.add(command.getName(), issueKey, i18n.getText("fisheye.commithook.nouser", String.valueOf(commitCommands.getUser())));
            }
            else if (issue == null)
            {
                errors.add(command.getName(), issueKey, i18n.getText("fisheye.commithook.noissue", String.valueOf(issueKey)));
            }
            else if (type == null)
            {
                errors.add(command.getName(), issueKey, i18n.getText("fisheye.commithook.nocommand", String.valueOf(command.getName())));
            }
            else
            {
                // The type is non-null here and the enum has only TRANSITION and LOG_WORK, so the
                // second branch is always work logging; the name goes on as the client spelled it,
                // so errors carry that spelling.
                final Either<CommitHookErrors, ?> result = type == CommandType.TRANSITION
                        ? transitionHandler.handle(user, issue, command.getName(), command.getArguments())
                        : workLogHandler.handle(user, issue, command.getName(), command.getArguments());
                // A success adds nothing, so the issue or work log a handler returns is not used
                // here.
                if (result.hasError())
                {
                    errors.addAll(result.getError());
                }
            }
        }
        return errors;
    }
}
