/*
 * Three checks are built on one licence test. Global admins need only the licence, project admins
 * also need a software project, and other users must also be software users while the user limit
 * is not exceeded.
 */
package com.atlassian.jirafisheyeplugin.licensing;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.software.api.project.SoftwareProjectTypeService;
import com.atlassian.jira.software.api.roles.LicenseService;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The plug-in's features are for Jira Software: its licence must be there and active, and the
 * project must be a software project.
 */
public class SoftwareLicenseVerifier
{
    private final LicenseService licenseService;
    private final SoftwareProjectTypeService softwareProjectTypeService;

    public SoftwareLicenseVerifier(LicenseService licenseService, SoftwareProjectTypeService softwareProjectTypeService)
    {
        this.licenseService = licenseService;
        this.softwareProjectTypeService = softwareProjectTypeService;
    }

    public boolean isAllowedForSoftwareUsers(Project project, ApplicationUser user)
    {
        // The licence is checked first. Since && stops at the first false, the later services are
        // not asked once one check fails.
        return hasValidLicense()
                && licenseService.isSoftwareUser(user)
                && !licenseService.isSoftwareUserLimitExceeded()
                && softwareProjectTypeService.isSoftwareProject(project);
    }

    public boolean isAllowedForGlobalAdmins()
    {
        return hasValidLicense();
    }

    public boolean isAllowedForProjectAdmins(Project project)
    {
        return hasValidLicense() && softwareProjectTypeService.isSoftwareProject(project);
    }

    private boolean hasValidLicense()
    {
        // Both must hold, so a licence that is present but not active fails.
        return licenseService.hasSoftwareLicense() && licenseService.hasActiveSoftwareLicense();
    }
}
