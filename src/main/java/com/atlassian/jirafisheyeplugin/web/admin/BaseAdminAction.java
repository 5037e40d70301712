package com.atlassian.jirafisheyeplugin.web.admin;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.web.JiraPluginWebActionSupport;
import com.atlassian.jirafisheyeplugin.web.renderer.UnlicensedSoftwareRenderer;

import java.util.Optional;

/**
 * The base of the admin pages: each is for Jira administrators, and only while Jira Software is
 * licensed.
 */
public abstract class BaseAdminAction extends JiraPluginWebActionSupport
{
    /** The result when Jira Software is not licensed (for the project): its view is the unlicensed page. */
    public static final String UNLICENSED = "unlicensed";
    /** The result when the user is no administrator. */
    public static final String SECURITY_BREACH = "securitybreach";

    protected final PermissionManager permissionManager;
    protected final SoftwareLicenseVerifier softwareLicenseVerifier;
    private final UnlicensedSoftwareRenderer unlicensedSoftwareRenderer;
    private Optional<String> unlicensedProjectKey = Optional.empty();

    protected BaseAdminAction(JiraAuthenticationContext authenticationContext, PermissionManager permissionManager,
            SoftwareLicenseVerifier softwareLicenseVerifier, UnlicensedSoftwareRenderer unlicensedSoftwareRenderer)
    {
        super(authenticationContext);
        this.permissionManager = permissionManager;
        this.softwareLicenseVerifier = softwareLicenseVerifier;
        this.unlicensedSoftwareRenderer = unlicensedSoftwareRenderer;
    }

    /**
     * Checks the licence, then the project's licence, then that the user is an administrator.
     *
     * @param project the project the page is for, if any
     * @return empty if the action may go on; else the result to show instead
     */
    protected Optional<String> isActionAllowed(Optional<Project> project)
    {
        if (!softwareLicenseVerifier.isAllowedForGlobalAdmins())
        {
            return Optional.of(UNLICENSED);
        }
        if (project.isPresent() && !softwareLicenseVerifier.isAllowedForProjectAdmins(project.get()))
        {
            unlicensedProjectKey = Optional.ofNullable(project.get().getKey());
            return Optional.of(UNLICENSED);
        }
        if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
        {
            return Optional.of(SECURITY_BREACH);
        }
        return Optional.empty();
    }

    /** @return the unlicensed page, for the view of {@link #UNLICENSED} */
    public String getUnlicensedPage()
    {
        return unlicensedSoftwareRenderer.render(unlicensedProjectKey);
    }
}
