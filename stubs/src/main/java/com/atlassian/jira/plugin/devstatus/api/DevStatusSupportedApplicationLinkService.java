/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.plugin.devstatus.api;

import com.atlassian.applinks.api.ApplicationType;

/** Tells which linked applications give the development summary of issues. */
public interface DevStatusSupportedApplicationLinkService
{
    /** @return whether every link to an application of the type supports two-legged OAuth fully */
    boolean hasApplicationTypeFull2LOSupport(Class<? extends ApplicationType> applicationType);
}
