/*
 * Each check is one call to the host's permission manager for the view-version-control permission,
 * on the given issue or project. Nothing is cached and no other rule is added.
 */
package com.atlassian.jirafisheyeplugin.config;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The host's "view version control" permission decides.
 */
public class PermissionCheckerImpl implements PermissionChecker
{
    private final PermissionManager permissionManager;

    public PermissionCheckerImpl(PermissionManager permissionManager)
    {
        this.permissionManager = permissionManager;
    }

    public boolean hasVersionControlPermissions(Issue issue, ApplicationUser user)
    {
        // The user goes through as given, so the permission manager decides what a null, anonymous
        // user may see.
        return permissionManager.hasPermission(Permissions.VIEW_VERSION_CONTROL, issue, user);
    }

    public boolean hasVersionControlPermissions(Project project, ApplicationUser user)
    {
        return permissionManager.hasPermission(Permissions.VIEW_VERSION_CONTROL, project, user);
    }
}
