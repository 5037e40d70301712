package com.atlassian.jirafisheyeplugin.stash;

/**
 * The author of a Stash commit.
 */
public class Author
{
    private final String displayName;
    private final String email;
    private final String avatarUrl;

    public Author(String displayName, String email, String avatarUrl)
    {
        this.displayName = displayName;
        this.email = email;
        this.avatarUrl = avatarUrl;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getEmail()
    {
        return email;
    }

    /** @return the absolute URL of the author's avatar, as the Stash server gives it */
    public String getAvatarUrl()
    {
        return avatarUrl;
    }
}
