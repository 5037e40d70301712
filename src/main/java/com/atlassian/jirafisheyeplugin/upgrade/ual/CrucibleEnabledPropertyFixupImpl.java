/*
 * Rewrites the Crucible-enabled value on every FishEye/Crucible application link into a state name
 * and leaves links without that value untouched. The legacy migration's CRUCIBLE_ENABLED property
 * uses the same toState mapping, so both paths store the same names.
 */
package com.atlassian.jirafisheyeplugin.upgrade.ual;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStoreImpl.CrucibleEnabledState;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyePropertyKeys;

public class CrucibleEnabledPropertyFixupImpl implements CrucibleEnabledPropertyFixup
{
    private final ApplicationLinkService applicationLinkService;

    public CrucibleEnabledPropertyFixupImpl(ApplicationLinkService applicationLinkService)
    {
        this.applicationLinkService = applicationLinkService;
    }

    public void fixup()
    {
        for (ApplicationLink link : applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class))
        {
            final Object value = link.getProperty(FishEyePropertyKeys.CRUCIBLE_ENABLED);
            // Writing the name back is repeatable: toState turns "ENABLED" into ENABLED and
            // "DISABLED" into DISABLED, so a second run changes nothing.
            if (value != null)
            {
                link.putProperty(FishEyePropertyKeys.CRUCIBLE_ENABLED, toState(value));
            }
        }
    }

    /**
     * @return the name of the state a stored value stands for: {@code 1}, {@code true} and
     *         {@code ENABLED} are enabled, any other value disabled; null for null
     */
    static String toState(Object value)
    {
        if (value == null)
        {
            return null;
        }
        final String text = value.toString().trim();
        // For example, " TRUE " trims to "TRUE", which matches "true" ignoring case and gives
        // ENABLED. "0", "yes" and "enabled" all give DISABLED, because the test against the state
        // name is case-sensitive.
        final boolean enabled = "1".equals(text) || "true".equalsIgnoreCase(text) || CrucibleEnabledState.ENABLED.name().equals(text);
        return (enabled ? CrucibleEnabledState.ENABLED : CrucibleEnabledState.DISABLED).name();
    }
}
