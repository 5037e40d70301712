/* Stand-in for the host's (Jira) API: how a field is laid out on a screen. No member is called. */
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem
{
}
