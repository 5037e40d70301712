/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue.customfields.persistence;

import java.util.List;

import com.atlassian.jira.issue.fields.CustomField;

/** Where the host keeps the values of custom fields. */
public interface CustomFieldValuePersister
{
    /** @return the values the field holds on the issue, empty if none */
    List<Object> getValues(CustomField field, Long issueId);
}
