/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface PermissionManager
{
    /**
     * @param permissionsId one of {@link Permissions}
     * @param user null for an anonymous user
     */
    boolean hasPermission(int permissionsId, Issue issue, ApplicationUser user);

    boolean hasPermission(int permissionsId, Project project, ApplicationUser user);

    /**
     * @param permissionsId one of {@link Permissions}' global permissions
     * @param user null for an anonymous user
     */
    boolean hasPermission(int permissionsId, ApplicationUser user);
}
