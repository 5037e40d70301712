/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

/** The user of the current request. */
public interface JiraAuthenticationContext
{
    /** @return null for an anonymous user */
    ApplicationUser getLoggedInUser();

    /** @return the texts in the current user's language */
    I18nHelper getI18nHelper();

    /** The former name of {@link #getLoggedInUser()}. */
    ApplicationUser getUser();
}
