/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

/** Changes issues on behalf of a user, checking first that the user may. */
public interface IssueService
{
    IssueInputParameters newIssueInputParameters();

    /** @return whether the user may take the workflow action on the issue now */
    TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters issueInputParameters);

    /** Takes the validated workflow action. */
    IssueResult transition(ApplicationUser user, TransitionValidationResult transitionResult);

    /** The outcome of a check: valid when it has no errors. */
    class ServiceResult
    {
        private final ErrorCollection errorCollection;

        public ServiceResult(ErrorCollection errorCollection)
        {
            this.errorCollection = errorCollection;
        }

        public boolean isValid()
        {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection()
        {
            return errorCollection;
        }
    }

    class IssueResult extends ServiceResult
    {
        private final MutableIssue issue;

        public IssueResult(MutableIssue issue, ErrorCollection errorCollection)
        {
            super(errorCollection);
            this.issue = issue;
        }

        public MutableIssue getIssue()
        {
            return issue;
        }
    }

    class TransitionValidationResult extends IssueResult
    {
        private final int actionId;

        public TransitionValidationResult(MutableIssue issue, ErrorCollection errorCollection, int actionId)
        {
            super(issue, errorCollection);
            this.actionId = actionId;
        }

        public int getActionId()
        {
            return actionId;
        }
    }
}
