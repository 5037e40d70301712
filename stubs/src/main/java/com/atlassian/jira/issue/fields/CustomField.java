/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;

public interface CustomField
{
    /** @return the field's id as {@code customfield_<number>} */
    String getId();

    Long getIdAsLong();

    String getName();

    CustomFieldType getCustomFieldType();

    /** @return the field's value on the issue, as its type reads it */
    Object getValue(Issue issue);
}
