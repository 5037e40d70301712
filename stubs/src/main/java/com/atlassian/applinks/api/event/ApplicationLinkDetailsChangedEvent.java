/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api.event;

import com.atlassian.applinks.api.ApplicationLink;

public class ApplicationLinkDetailsChangedEvent extends ApplicationLinkEvent
{
    public ApplicationLinkDetailsChangedEvent(ApplicationLink applicationLink)
    {
        super(applicationLink);
    }
}
