/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue;

import java.util.List;

import com.atlassian.jira.issue.fields.CustomField;

public interface CustomFieldManager
{
    /** @return the custom fields that the issue has */
    List<CustomField> getCustomFieldObjects(Issue issue);
}
