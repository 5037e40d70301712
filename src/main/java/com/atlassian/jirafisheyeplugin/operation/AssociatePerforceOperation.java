package com.atlassian.jirafisheyeplugin.operation;

import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.plugin.projectoperation.AbstractPluggableProjectOperation;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.perforce.PerforceConfigStore;

/**
 * The project administration's "Perforce configuration" operation: shows the Perforce
 * configuration the project uses, to project administrators of a Jira Software project while a
 * Perforce configuration exists.
 */
public class AssociatePerforceOperation extends AbstractPluggableProjectOperation
{
    private final PerforceConfigStore perforceConfigStore;
    private final PermissionManager permissionManager;
    private final SoftwareLicenseVerifier softwareLicenseVerifier;

    public AssociatePerforceOperation(PerforceConfigStore perforceConfigStore, PermissionManager permissionManager,
            SoftwareLicenseVerifier softwareLicenseVerifier)
    {
        this.perforceConfigStore = perforceConfigStore;
        this.permissionManager = permissionManager;
        this.softwareLicenseVerifier = softwareLicenseVerifier;
    }

    /** @return the view with the project's {@code id}, its {@code config} and {@code hasEditPerms} */
    protected String getContentHtml(Project project, ApplicationUser user)
    {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", project.getId());
        params.put("config", perforceConfigStore.getConfig(project));
        params.put("hasEditPerms", permissionManager.hasPermission(Permissions.ADMINISTER, user));
        return getDescriptorHtml(params);
    }

    public boolean showOperation(Project project, ApplicationUser user)
    {
        return softwareLicenseVerifier.isAllowedForProjectAdmins(project) && perforceConfigStore.getDefaultConfig() != null;
    }
}
