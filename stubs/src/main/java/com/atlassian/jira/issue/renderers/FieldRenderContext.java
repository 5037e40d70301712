/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue.renderers;

/** A field's text and what it is rendered for. */
public interface FieldRenderContext
{
}
