package com.atlassian.jirafisheyeplugin.stash;

/**
 * A file that a Stash commit changed.
 */
public class Change
{
    /** What the commit did to the file. */
    public enum ChangeType
    {
        ADD, COPY, DELETE, MODIFY, MOVE
    }

    private final String path;
    private final ChangeType type;
    private final String absoluteUrl;

    public Change(String path, ChangeType type, String absoluteUrl)
    {
        this.path = path;
        this.type = type;
        this.absoluteUrl = absoluteUrl;
    }

    /** @return the file's path in the repository, not encoded */
    public String getPath()
    {
        return path;
    }

    public ChangeType getType()
    {
        return type;
    }

    /** @return the URL of the file's diff on the commit's page */
    public String getAbsoluteUrl()
    {
        return absoluteUrl;
    }
}
