/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue;

import java.util.Set;

public interface IssueManager
{
    /** @return the issue, or null if no issue has this key */
    MutableIssue getIssueObject(String key);

    /** @return the issue, or null if no issue has this id */
    MutableIssue getIssueObject(Long id);

    /** @return every key the issue has had, its current one included */
    Set<String> getAllIssueKeys(Long issueId);
}
