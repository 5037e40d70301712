/* Stand-in for the host's (Jira) test library: a user known by name. */
package com.atlassian.jira.user;

/**
 * One name serves both getters, toString, equality and hashing.
 */
public class MockApplicationUser implements ApplicationUser
{
    private final String name;

    public MockApplicationUser(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getUsername()
    {
        return name;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof MockApplicationUser && name.equals(((MockApplicationUser) o).name);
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
