/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api.event;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;

/** The link got a new id; {@link #getApplicationId()} gives the new one. */
public class ApplicationLinksIDChangedEvent extends ApplicationLinkEvent
{
    private final ApplicationId oldApplicationId;

    public ApplicationLinksIDChangedEvent(ApplicationLink applicationLink, ApplicationId oldApplicationId)
    {
        super(applicationLink);
        this.oldApplicationId = oldApplicationId;
    }

    public ApplicationId getOldApplicationId()
    {
        return oldApplicationId;
    }
}
