/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.project.browse;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/** What a user browses: a project's page. */
public interface BrowseContext
{
    /** @return null for an anonymous user */
    ApplicationUser getUser();

    Project getProject();
}
