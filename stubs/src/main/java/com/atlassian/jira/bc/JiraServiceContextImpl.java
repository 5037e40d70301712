/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

public class JiraServiceContextImpl implements JiraServiceContext
{
    private final ApplicationUser user;
    private final ErrorCollection errorCollection;

    public JiraServiceContextImpl(ApplicationUser user)
    {
        this(user, new SimpleErrorCollection());
    }

    public JiraServiceContextImpl(ApplicationUser user, ErrorCollection errorCollection)
    {
        this.user = user;
        this.errorCollection = errorCollection;
    }

    public ApplicationUser getLoggedInApplicationUser()
    {
        return user;
    }

    public ErrorCollection getErrorCollection()
    {
        return errorCollection;
    }
}
