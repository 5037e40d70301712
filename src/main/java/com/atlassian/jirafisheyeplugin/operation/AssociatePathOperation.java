package com.atlassian.jirafisheyeplugin.operation;

import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.plugin.projectoperation.AbstractPluggableProjectOperation;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jirafisheyeplugin.config.fisheye.RepositoryPathStore;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.util.JiraFisheyeEscapeTools;

/**
 * The project administration's "FishEye repository path" operation: shows the path in a FishEye
 * repository that the project is associated with, to project administrators of a Jira Software
 * project while FishEye is configured.
 */
public class AssociatePathOperation extends AbstractPluggableProjectOperation
{
    private final FishEyeManager fishEyeManager;
    private final PermissionManager permissionManager;
    private final RepositoryPathStore repositoryPathStore;
    private final SoftwareLicenseVerifier softwareLicenseVerifier;

    public AssociatePathOperation(FishEyeManager fishEyeManager, PermissionManager permissionManager,
            RepositoryPathStore repositoryPathStore, SoftwareLicenseVerifier softwareLicenseVerifier)
    {
        this.fishEyeManager = fishEyeManager;
        this.permissionManager = permissionManager;
        this.repositoryPathStore = repositoryPathStore;
        this.softwareLicenseVerifier = softwareLicenseVerifier;
    }

    /**
     * @return the view with the project's {@code id}, its path's {@code browseUrl} if it has one,
     * {@code hasEditPerms} (whether the user administers the host) and {@code jfpTextutils}
     */
    protected String getContentHtml(Project project, ApplicationUser user)
    {
        final String projectKey = project.getKey();
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", project.getId());
        if (repositoryPathStore.hasRepositoryPath(projectKey))
        {
            params.put("browseUrl", repositoryPathStore.getRepositoryPath(projectKey).toBrowseUrl());
        }
        params.put("hasEditPerms", permissionManager.hasPermission(Permissions.ADMINISTER, user));
        params.put("jfpTextutils", new JiraFisheyeEscapeTools());
        return getDescriptorHtml(params);
    }

    public boolean showOperation(Project project, ApplicationUser user)
    {
        return softwareLicenseVerifier.isAllowedForProjectAdmins(project) && fishEyeManager.hasValidConfig();
    }
}
