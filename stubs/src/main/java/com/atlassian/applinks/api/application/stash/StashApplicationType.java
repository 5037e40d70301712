/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api.application.stash;

import com.atlassian.applinks.api.ApplicationType;

public interface StashApplicationType extends ApplicationType
{
}
