package com.atlassian.jirafisheyeplugin.stash;

/**
 * A repository of a Stash server, in its project.
 */
public class StashRepository
{
    private final String name;
    private final StashProject project;
    private final String absoluteUrl;

    public StashRepository(String name, StashProject project, String absoluteUrl)
    {
        this.name = name;
        this.project = project;
        this.absoluteUrl = absoluteUrl;
    }

    public String getName()
    {
        return name;
    }

    public StashProject getProject()
    {
        return project;
    }

    /** @return the URL of the repository's browse page on the Stash server */
    public String getAbsoluteUrl()
    {
        return absoluteUrl;
    }
}
