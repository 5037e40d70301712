/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.bc.issue.worklog;

import java.util.Date;

import com.atlassian.jira.issue.Issue;

public class WorklogInputParametersImpl implements WorklogInputParameters
{
    private Issue issue;
    private String timeSpent;
    private String comment;
    private Date startDate;

    public static Builder builder()
    {
        return new Builder();
    }

    public Issue getIssue()
    {
        return issue;
    }

    public String getTimeSpent()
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

    public static class Builder
    {
        private final WorklogInputParametersImpl parameters = new WorklogInputParametersImpl();

        public Builder issue(Issue issue)
        {
            parameters.issue = issue;
            return this;
        }

        public Builder timeSpent(String timeSpent)
        {
            parameters.timeSpent = timeSpent;
            return this;
        }

        public Builder comment(String comment)
        {
            parameters.comment = comment;
            return this;
        }

        public Builder startDate(Date startDate)
        {
            parameters.startDate = startDate;
            return this;
        }

        /**
         * In this stub, build returns the one object the builder fills, so later setter calls
         * still change it; Jira's builder makes a new object each time.
         */
        public WorklogInputParameters build()
        {
            return parameters;
        }
    }
}
