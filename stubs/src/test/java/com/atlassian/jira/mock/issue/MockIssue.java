/* Stand-in for the host's (Jira) test library: an issue that keeps what it is given. */
package com.atlassian.jira.mock.issue;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;

public class MockIssue implements MutableIssue
{
    private final Long id;
    private String key;
    private String summary;
    private Project project;

    public MockIssue(Long id)
    {
        this.id = id;
    }

    public Long getId()
    {
        return id;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getSummary()
    {
        return summary;
    }

    public Project getProjectObject()
    {
        return project;
    }

    /**
     * Description, type and priority are always null here; a Jira issue returns its stored values.
     */
    public String getDescription()
    {
        return null;
    }

    public IssueType getIssueTypeObject()
    {
        return null;
    }

    public Priority getPriorityObject()
    {
        return null;
    }

    public void setProjectObject(Project project)
    {
        this.project = project;
    }
}
