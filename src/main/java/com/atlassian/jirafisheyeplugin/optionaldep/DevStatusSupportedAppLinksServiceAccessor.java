package com.atlassian.jirafisheyeplugin.optionaldep;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.devstatus.api.DevStatusSupportedApplicationLinkService;

/**
 * Reaches the host's development-status service, which only some versions of the host have, so
 * that the plug-in loads without it.
 */
public class DevStatusSupportedAppLinksServiceAccessor
{
    /** @return the host's service, or null if it has none */
    public DevStatusSupportedApplicationLinkService getService()
    {
        return ComponentAccessor.getOSGiComponentInstanceOfType(DevStatusSupportedApplicationLinkService.class);
    }
}
