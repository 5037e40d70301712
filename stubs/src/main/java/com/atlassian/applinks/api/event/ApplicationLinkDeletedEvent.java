/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api.event;

import com.atlassian.applinks.api.ApplicationLink;

public class ApplicationLinkDeletedEvent extends ApplicationLinkEvent
{
    public ApplicationLinkDeletedEvent(ApplicationLink applicationLink)
    {
        super(applicationLink);
    }
}
