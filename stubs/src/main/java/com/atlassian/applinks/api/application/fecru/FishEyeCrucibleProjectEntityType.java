/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api.application.fecru;

/** A Crucible project, as the upgrade to application links names it. */
public interface FishEyeCrucibleProjectEntityType extends FishEyeProjectEntityType
{
}
