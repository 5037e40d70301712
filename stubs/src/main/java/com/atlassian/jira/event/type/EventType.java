/* Stand-in for the host's (Jira) API: the ids of the issue events the plug-in tells apart. */
package com.atlassian.jira.event.type;

public final class EventType
{
    public static final Long ISSUE_UPDATED_ID = 2L;
    public static final Long ISSUE_RESOLVED_ID = 5L;
    public static final Long ISSUE_DELETED_ID = 8L;
    public static final Long ISSUE_MOVED_ID = 11L;

    private EventType()
    {
    }
}
