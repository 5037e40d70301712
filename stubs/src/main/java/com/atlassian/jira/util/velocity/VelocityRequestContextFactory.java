/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.util.velocity;

public interface VelocityRequestContextFactory
{
    VelocityRequestContext getJiraVelocityRequestContext();
}
