/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

/** Who calls a service, and where the service puts its errors. */
public interface JiraServiceContext
{
    ApplicationUser getLoggedInApplicationUser();

    ErrorCollection getErrorCollection();
}
