/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager
{
    /** @return the user with the key, or null if there is none */
    ApplicationUser getUserByKey(String userKey);
}
