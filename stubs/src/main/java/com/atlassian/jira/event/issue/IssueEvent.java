/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.event.issue;

import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/** Something that happened to an issue, of a type from {@link com.atlassian.jira.event.type.EventType}. */
public class IssueEvent
{
    private final Issue issue;
    private final Map<String, Object> params;
    private final ApplicationUser user;
    private final Long eventTypeId;

    public IssueEvent(Issue issue, Map<String, Object> params, ApplicationUser user, Long eventTypeId)
    {
        this.issue = issue;
        this.params = params;
        this.user = user;
        this.eventTypeId = eventTypeId;
    }

    public Issue getIssue()
    {
        return issue;
    }

    public Map<String, Object> getParams()
    {
        return params;
    }

    public ApplicationUser getUser()
    {
        return user;
    }

    public Long getEventTypeId()
    {
        return eventTypeId;
    }
}
