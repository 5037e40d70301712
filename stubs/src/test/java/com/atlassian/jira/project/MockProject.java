/* Stand-in for the host's (Jira) test library: a project that keeps what it is given. */
package com.atlassian.jira.project;

import java.util.Objects;

/**
 * Keeps id and key, copies key into name, and compares and hashes by id and key.
 */
public class MockProject implements Project
{
    private Long id;
    private String key;
    private String name;

    public MockProject()
    {
    }

    public MockProject(long id)
    {
        this.id = id;
    }

    public MockProject(long id, String key)
    {
        this.id = id;
        this.key = key;
        this.name = key;
    }

    public Long getId()
    {
        return id;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof MockProject && Objects.equals(id, ((MockProject) o).id) && Objects.equals(key, ((MockProject) o).key);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, key);
    }

    @Override
    public String toString()
    {
        return "Project[" + id + ", " + key + "]";
    }
}
