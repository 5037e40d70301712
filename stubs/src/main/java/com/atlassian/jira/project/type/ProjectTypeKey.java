/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.project.type;

/** The key of a type of project, such as "software". */
public final class ProjectTypeKey
{
    private final String key;

    public ProjectTypeKey(final String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof ProjectTypeKey && key.equals(((ProjectTypeKey) o).key);
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
