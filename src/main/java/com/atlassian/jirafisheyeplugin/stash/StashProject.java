package com.atlassian.jirafisheyeplugin.stash;

/**
 * A project of a Stash server, which holds repositories.
 */
public class StashProject
{
    private final String key;
    private final String name;
    private final String absoluteUrl;

    public StashProject(String key, String name, String absoluteUrl)
    {
        this.key = key;
        this.name = name;
        this.absoluteUrl = absoluteUrl;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    /** @return the URL of the project's page on the Stash server */
    public String getAbsoluteUrl()
    {
        return absoluteUrl;
    }
}
