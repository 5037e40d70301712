/*
 * Gathers errors as a flat list of command, issue key and message records, kept in the order added
 * and never merged or deduplicated. Jackson serialises the list as the response body.
 */
package com.atlassian.jirafisheyeplugin.commithook.restbeans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

import com.atlassian.jira.util.ErrorCollection;

/**
 * The errors of a commit's commands, each naming its command and issue.
 */
public class CommitHookErrors
{
    /**
     * getErrors returns this list itself, not a copy.
     */
    private final List<CommitHookError> errors = new ArrayList<CommitHookError>();

    /** @return the errors of one command: the message */
    public static CommitHookErrors of(String command, String issueKey, String message)
    {
        final CommitHookErrors errors = new CommitHookErrors();
        errors.add(command, issueKey, message);
        return errors;
    }

    public void add(String command, String issueKey, String message)
    {
        errors.add(new CommitHookError(command, issueKey, message));
    }

    /** Adds each message of the collection, and each of its errors by field. */
    public void add(String command, String issueKey, ErrorCollection errorCollection)
    {
        // Messages without a field come first, then field errors, each as a separate record.
        for (String message : errorCollection.getErrorMessages())
        {
            add(command, issueKey, message);
        }
        for (Map.Entry<String, String> error : errorCollection.getErrors().entrySet())
        {
            // A field error for "summary" saying "required" becomes the message "summary:
            // required".
            add(command, issueKey, error.getKey() + ": " + error.getValue());
        }
    }

    public void addAll(CommitHookErrors other)
    {
        // The other collection's records are shared rather than copied; their fields are final.
        errors.addAll(other.errors);
    }

    public List<CommitHookError> getErrors()
    {
        return errors;
    }

    @JsonIgnore
    public boolean isEmpty()
    {
        return errors.isEmpty();
    }

    /** An error of one command on one issue. */
    public static class CommitHookError
    {
        private final String command;
        private final String issueKey;
        private final String message;

        public CommitHookError(String command, String issueKey, String message)
        {
            this.command = command;
            this.issueKey = issueKey;
            this.message = message;
        }

        public String getCommand()
        {
            return command;
        }

        public String getIssueKey()
        {
            return issueKey;
        }

        public String getMessage()
        {
            return message;
        }
    }
}
