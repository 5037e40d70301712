/*
 * Decides a tab panel's visibility by chaining four checks with short-circuit &&: the
 * valid-configuration flag, the user's version-control permission on the issue or project, the
 * project's association with the server the panel type needs, and the access conditions. Both
 * public methods share the last two steps. A later check runs only when every earlier one passed,
 * so the access conditions are asked only about a user who could otherwise see the panel.
 */
package com.atlassian.jirafisheyeplugin.web;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jirafisheyeplugin.config.PermissionChecker;
import com.atlassian.jirafisheyeplugin.config.accesscondition.AccessCondition;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.stash.StashCommitService;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A panel shows when the configuration is valid, the user may see version control, the project is
 * associated with the panel's server (a source panel also shows Stash commits when Stash is
 * linked), and no access condition denies the user.
 */
public class ShowPanelHelperImpl implements ShowPanelHelper
{
    private static final Logger log = Logger.getLogger(ShowPanelHelperImpl.class.getName());

    private final PermissionChecker permissionChecker;
    private final Set<AccessCondition> accessConditions;
    private final StashCommitService stashCommitService;

    public ShowPanelHelperImpl(PermissionChecker permissionChecker, Set<AccessCondition> accessConditions,
            StashCommitService stashCommitService)
    {
        this.permissionChecker = permissionChecker;
        this.accessConditions = accessConditions;
        this.stashCommitService = stashCommitService;
    }

    public boolean showIssuePanel(Issue issue, ApplicationUser user, FishEyeManager fishEyeManager, FishEyeConfig fishEyeConfig,
            String projectKey, boolean hasValidConfig, PageType pageType)
    {
        return hasValidConfig
                && permissionChecker.hasVersionControlPermissions(issue, user)
                && isAssociated(fishEyeManager, projectKey, pageType)
                && !deniedByConditions(user);
    }

    public boolean showProjectPanel(BrowseContext context, Project project, FishEyeManager fishEyeManager, String projectKey,
            boolean hasValidConfig, PageType pageType)
    {
        // The project tab gets no user argument, so the user comes from the browse context.
        final ApplicationUser user = context.getUser();
        return hasValidConfig
                && permissionChecker.hasVersionControlPermissions(project, user)
                && isAssociated(fishEyeManager, projectKey, pageType)
                && !deniedByConditions(user);
    }

    private boolean isAssociated(FishEyeManager fishEyeManager, String projectKey, PageType pageType)
    {
        // Crucible panels need a Crucible association. The two FishEye panels show when the
        // project is associated with FishEye, or for any project when the Stash commit service is
        // configured.
        if (pageType == PageType.ISSUE_TAB_CRU || pageType == PageType.PROJECT_TAB_CRU)
        {
            return fishEyeManager.isAssociatedWithCrucible(projectKey);
        }
        return fishEyeManager.isAssociatedWithFishEye(projectKey) || stashCommitService.isConfigured();
    }

    /**
     * Asks every condition; one that fails is skipped.
     */
    private boolean deniedByConditions(ApplicationUser user)
    {
        // The conditions take the directory user, so the application user is converted once for
        // all of them.
        final User directoryUser = ApplicationUsers.toDirectoryUser(user);
        boolean denied = false;
        for (final AccessCondition condition : accessConditions)
        {
            try
            {
                // The |= keeps evaluating, so every condition is asked even after one has denied.
                // An empty set denies nothing.
                denied |= condition.deniesAccess(directoryUser);
            }
            catch (RuntimeException e)
            {
                // A condition that throws counts as not denying, so a failing condition cannot
                // hide the panel.
                log.log(Level.WARNING, "Access condition " + condition + " failed; it is skipped", e);
            }
        }
        return denied;
    }
}
