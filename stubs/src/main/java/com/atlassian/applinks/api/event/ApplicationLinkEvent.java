/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api.event;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationType;

/** An event about an application link. */
public abstract class ApplicationLinkEvent
{
    private final ApplicationLink applicationLink;

    protected ApplicationLinkEvent(ApplicationLink applicationLink)
    {
        this.applicationLink = applicationLink;
    }

    public ApplicationLink getApplicationLink()
    {
        return applicationLink;
    }

    public ApplicationId getApplicationId()
    {
        return applicationLink.getId();
    }

    public ApplicationType getApplicationType()
    {
        return applicationLink.getType();
    }
}
