/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue.fields.renderer;

/** A renderer of the host. */
public interface JiraRendererPlugin
{
}
