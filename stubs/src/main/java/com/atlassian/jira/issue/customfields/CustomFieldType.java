/* Stand-in for the host's (Jira) API: only the members the plug-in calls or implements. */
package com.atlassian.jira.issue.customfields;

import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

/** A kind of custom field, which a plug-in module supplies. */
public interface CustomFieldType
{
    /** @return the field's value on the issue, or null if it has none */
    Object getValueFromIssue(CustomField field, Issue issue);

    /** @return what the field's views are given besides the value */
    Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem);
}
