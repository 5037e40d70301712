/*
 * Part of the example host that plays Jira: the host's services that change issues, which the
 * plug-in's commit commands call (the workflow manager they read is the upgrade services'). Issues
 * follow the workflows of the data file: each starts in the status "Open", and a transition, when
 * its conditions (the plug-in's) all pass, moves it to the transition's "to" status and runs its
 * post-functions (those named by module key). Work logs are kept in memory; the data file's issues
 * have no estimate to adjust.
 */
package examplehost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogResult;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;

class HostWorkflows implements IssueService, WorklogService
{
    /** A duration such as "1w 2d 3h 30m"; a day is 8 hours and a week 5 days, as in Jira's defaults. */
    private static final Pattern DURATION = Pattern.compile("\\s*(\\d+)\\s*([wdhm])\\s*");
    private static final Map<String, Long> SECONDS = Map.of("w", 5 * 8 * 3600L, "d", 8 * 3600L, "h", 3600L, "m", 60L);

    private final ExampleHost host;
    private final Map<String, String> statuses = new HashMap<String, String>();
    private final Map<String, List<Worklog>> worklogs = new HashMap<String, List<Worklog>>();

    HostWorkflows(ExampleHost host)
    {
        this.host = host;
    }

    /** @return the issue's status */
    String status(Issue issue)
    {
        return statuses.getOrDefault(issue.getKey(), "Open");
    }

    /** @return the work logged on the issue, oldest first */
    List<Worklog> worklogs(Issue issue)
    {
        return worklogs.getOrDefault(issue.getKey(), new ArrayList<Worklog>());
    }

    public IssueInputParameters newIssueInputParameters()
    {
        // The parameters made here hold no values, and validateTransition never reads them, so a
        // transition here sets no fields; Jira applies the field values set on these parameters to
        // the issue as part of the transition.
        return new IssueInputParameters()
        {
        };
    }

    /** A user of the data file may take a transition of the issue's workflow whose conditions all pass. */
    public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId,
            IssueInputParameters issueInputParameters)
    {
        final HostState.HostIssue issue = (HostState.HostIssue) host.getComponent(IssueManager.class).getIssueObject(issueId);
        final SimpleErrorCollection errors = new SimpleErrorCollection();
        final Map<String, Object> transition = transition(issue, actionId);
        if (user == null || host.getComponent(UserManager.class).getUserByName(user.getName()) == null)
        {
            errors.addErrorMessage("You may not change " + issue.getKey() + ".");
        }
        else if (transition == null)
        {
            errors.addErrorMessage("The workflow of " + issue.getKey() + " has no action " + actionId + ".");
        }
        else
        {
            for (Map<String, Object> condition : (List<Map<String, Object>>) transition.get("conditions"))
            {
                if (!new Commands(host).condition(Commands.moduleOrClass(condition), issue, (Map<String, String>) condition.get("args")))
                {
                    errors.addErrorMessage("'" + transition.get("name") + "' is not open to " + issue.getKey() + ": the condition "
                            + Commands.moduleOrClass(condition) + " fails.");
                }
            }
        }
        return new TransitionValidationResult(issue, errors, actionId);
    }

    /** Moves the issue to the transition's status, then runs the transition's post-functions as the user. */
    public IssueResult transition(final ApplicationUser user, TransitionValidationResult transitionResult)
    {
        if (transitionResult.isValid())
        {
            final HostState.HostIssue issue = (HostState.HostIssue) transitionResult.getIssue();
            final Map<String, Object> transition = transition(issue, transitionResult.getActionId());
            statuses.put(issue.getKey(), (String) transition.get("to"));
            final Map<String, Object> transientVars = new HashMap<String, Object>();
            transientVars.put("issue", issue);
            transientVars.put("context", new WorkflowContext()
            {
                public String getCaller()
                {
                    return user.getName();
                }

                // Does nothing in this host, so a post-function that calls it rolls nothing back
                // and the status already put above stays; in OSWorkflow this marks the
                // transition's transaction to be rolled back.
                public void setRollbackOnly()
                {
                }
            });
            // Each post-function gets null as its property set and transientVars holding only the
            // issue and the context, unlike Jira, which passes the workflow entry's property set.
            for (Map<String, Object> function : (List<Map<String, Object>>) transition.getOrDefault("functions", Collections.emptyList()))
            {
                try
                {
                    ((FunctionProvider) host.getModule((String) function.get("module"))).execute(transientVars,
                            (Map<String, String>) function.get("args"), null);
                }
                catch (WorkflowException e)
                {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        }
        return new IssueResult(transitionResult.getIssue(), transitionResult.getErrorCollection());
    }

    private Map<String, Object> transition(HostState.HostIssue issue, int actionId)
    {
        for (Map<String, Object> transition : new Commands(host).transitionsOf(issue))
        {
            if (((Number) transition.get("id")).intValue() == actionId)
            {
                return transition;
            }
        }
        return null;
    }

    public WorklogResult validateCreate(JiraServiceContext context, WorklogInputParameters params)
    {
        final String timeSpent = params.getTimeSpent();
        final Matcher matcher = DURATION.matcher(timeSpent);
        long seconds = 0;
        int end = 0;
        while (matcher.find() && matcher.start() == end)
        {
            seconds += Long.parseLong(matcher.group(1)) * SECONDS.get(matcher.group(2));
            end = matcher.end();
        }
        if (end != timeSpent.length() || seconds == 0)
        {
            context.getErrorCollection().addErrorMessage("Invalid time duration entered: '" + timeSpent + "'.");
        }
        final Worklog worklog = new HostWorklog(params.getIssue(), context.getLoggedInApplicationUser().getName(), seconds,
                params.getComment(), params.getStartDate());
        return () -> worklog;
    }

    public Worklog createAndAutoAdjustRemainingEstimate(JiraServiceContext context, WorklogResult worklogResult, boolean dispatchEvent)
    {
        final Worklog worklog = worklogResult.getWorklog();
        // dispatchEvent is ignored, so no issue-event listener hears of the work log, whereas Jira
        // dispatches a work-logged event when it is true.
        worklogs.computeIfAbsent(worklog.getIssue().getKey(), key -> new ArrayList<Worklog>()).add(worklog);
        return worklog;
    }

    /** Work logged on an issue. */
    private static class HostWorklog implements Worklog
    {
        private final Issue issue;
        private final String authorKey;
        private final Long timeSpent;
        private final String comment;
        private final Date startDate;

        HostWorklog(Issue issue, String authorKey, Long timeSpent, String comment, Date startDate)
        {
            this.issue = issue;
            this.authorKey = authorKey;
            this.timeSpent = timeSpent;
            this.comment = comment;
            this.startDate = startDate;
        }

        public Issue getIssue()
        {
            return issue;
        }

        public String getAuthorKey()
        {
            return authorKey;
        }

        public Long getTimeSpent()
        {
            return timeSpent;
        }

        public String getComment()
        {
            return comment;
        }

        public Date getStartDate()
        {
            return startDate;
        }

        @Override
        public String toString()
        {
            return authorKey + " logged " + (timeSpent / 60) + "m" + (comment == null || comment.isEmpty() ? "" : " (" + comment + ")");
        }
    }
}
