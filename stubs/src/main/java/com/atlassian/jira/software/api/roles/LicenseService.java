/* Stand-in for the host's (Jira Software) API: only the members the plug-in calls. */
package com.atlassian.jira.software.api.roles;

import com.atlassian.jira.user.ApplicationUser;

public interface LicenseService
{
    boolean hasSoftwareLicense();

    boolean hasActiveSoftwareLicense();

    boolean isSoftwareUserLimitExceeded();

    boolean isSoftwareUser(ApplicationUser user);
}
