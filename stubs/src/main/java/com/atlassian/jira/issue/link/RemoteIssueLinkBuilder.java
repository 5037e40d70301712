/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue.link;

public class RemoteIssueLinkBuilder
{
    private Long issueId;
    private String applicationType;
    private String relationship;
    private String title;
    private String summary;
    private String url;
    private String statusName;

    public RemoteIssueLinkBuilder issueId(Long issueId)
    {
        this.issueId = issueId;
        return this;
    }

    public RemoteIssueLinkBuilder applicationType(String applicationType)
    {
        this.applicationType = applicationType;
        return this;
    }

    public RemoteIssueLinkBuilder relationship(String relationship)
    {
        this.relationship = relationship;
        return this;
    }

    public RemoteIssueLinkBuilder title(String title)
    {
        this.title = title;
        return this;
    }

    public RemoteIssueLinkBuilder summary(String summary)
    {
        this.summary = summary;
        return this;
    }

    public RemoteIssueLinkBuilder url(String url)
    {
        this.url = url;
        return this;
    }

    public RemoteIssueLinkBuilder statusName(String statusName)
    {
        this.statusName = statusName;
        return this;
    }

    public RemoteIssueLink build()
    {
        return new RemoteIssueLink(issueId, applicationType, relationship, title, summary, url, statusName);
    }
}
