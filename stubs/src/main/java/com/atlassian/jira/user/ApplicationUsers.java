/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public final class ApplicationUsers
{
    private ApplicationUsers()
    {
    }

    /**
     * @return the user's directory form, equal for equal names; null for null
     */
    public static User toDirectoryUser(final ApplicationUser user)
    {
        return user == null ? null : new DirectoryUser(user.getName());
    }

    private static final class DirectoryUser implements User
    {
        private final String name;

        private DirectoryUser(final String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        @Override
        public boolean equals(final Object o)
        {
            return o instanceof DirectoryUser && name.equals(((DirectoryUser) o).name);
        }

        @Override
        public int hashCode()
        {
            return name.hashCode();
        }

        @Override
        public String toString()
        {
            return name;
        }
    }
}
