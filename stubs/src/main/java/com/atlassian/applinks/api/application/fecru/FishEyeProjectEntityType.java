/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api.application.fecru;

import com.atlassian.applinks.api.EntityType;

/** A Crucible project. */
public interface FishEyeProjectEntityType extends EntityType
{
}
