/* Stand-in for the host's application-links API: only the members the plug-in calls. */
package com.atlassian.applinks.api;

public interface ApplicationLinkService
{
    /** @return the link, or null if there is none with this id */
    ApplicationLink getApplicationLink(ApplicationId id) throws TypeNotInstalledException;

    Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type);

    /** @return the primary link of this type, or null if there are none */
    ApplicationLink getPrimaryApplicationLink(Class<? extends ApplicationType> type);
}
