/* Stand-in for the host's application-links API: the id of an application link, a value. */
package com.atlassian.applinks.api;

public class ApplicationId
{
    private final String id;

    public ApplicationId(String id)
    {
        this.id = id;
    }

    public String get()
    {
        return id;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ApplicationId && id.equals(((ApplicationId) o).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
