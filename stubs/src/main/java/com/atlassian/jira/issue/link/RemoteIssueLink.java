/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue.link;

/** A link from an issue to an object of another application, such as a review; built by {@link RemoteIssueLinkBuilder}. */
public class RemoteIssueLink
{
    private final Long issueId;
    private final String applicationType;
    private final String relationship;
    private final String title;
    private final String summary;
    private final String url;
    private final String statusName;

    RemoteIssueLink(Long issueId, String applicationType, String relationship, String title, String summary, String url, String statusName)
    {
        this.issueId = issueId;
        this.applicationType = applicationType;
        this.relationship = relationship;
        this.title = title;
        this.summary = summary;
        this.url = url;
        this.statusName = statusName;
    }

    public Long getIssueId()
    {
        return issueId;
    }

    /** @return the type of the linked application, which picks the link's renderer */
    public String getApplicationType()
    {
        return applicationType;
    }

    public String getRelationship()
    {
        return relationship;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getUrl()
    {
        return url;
    }

    /** @return the linked object's status in its application */
    public String getStatusName()
    {
        return statusName;
    }
}
