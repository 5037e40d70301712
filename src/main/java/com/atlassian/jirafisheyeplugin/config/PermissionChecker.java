package com.atlassian.jirafisheyeplugin.config;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Tells whether a user may see the version-control data (changesets, reviews) of an issue or a
 * project.
 */
public interface PermissionChecker
{
    boolean hasVersionControlPermissions(Issue issue, ApplicationUser user);

    boolean hasVersionControlPermissions(Project project, ApplicationUser user);
}
