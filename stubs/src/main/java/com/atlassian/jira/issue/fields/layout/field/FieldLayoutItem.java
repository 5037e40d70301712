/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue.fields.layout.field;

/** A field as a screen lays it out. */
public interface FieldLayoutItem
{
}
