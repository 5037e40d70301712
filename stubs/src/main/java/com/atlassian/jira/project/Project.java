/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.project;

public interface Project
{
    Long getId();

    String getKey();

    String getName();
}
