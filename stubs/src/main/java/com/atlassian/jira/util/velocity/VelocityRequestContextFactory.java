/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.util.velocity;

/** Gives the request's context (base URL, ...) to the views. */
public interface VelocityRequestContextFactory
{
}
