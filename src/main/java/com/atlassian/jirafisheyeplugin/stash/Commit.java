package com.atlassian.jirafisheyeplugin.stash;

import java.util.Date;

/**
 * A commit of a Stash repository, with the files it changed.
 */
public class Commit
{
    private static final int MAX_MESSAGE_LINES = 8;
    private static final int MAX_MESSAGE_LENGTH = 500;
    private static final String ELLIPSIS = "...";

    private final String hash;
    private final String displayHash;
    private final String message;
    private final Date date;
    private final String absoluteUrl;
    private final StashRepository repository;
    private final Author author;
    private final int parentCount;
    private final Page<Change> changes;

    public Commit(String hash, String displayHash, String message, Date date, String absoluteUrl, StashRepository repository,
            Author author, int parentCount, Page<Change> changes)
    {
        this.hash = hash;
        this.displayHash = displayHash;
        this.message = message;
        this.date = date;
        this.absoluteUrl = absoluteUrl;
        this.repository = repository;
        this.author = author;
        this.parentCount = parentCount;
        this.changes = changes;
    }

    /**
     * Shortens a commit message for display: the message is trimmed, then cut after its eighth line
     * and at 500 characters; a message that was cut ends with "...".
     */
    public static String trimCommitMessage(String message)
    {
        String trimmed = message.trim();
        boolean cut = false;
        int end = -1;
        for (int line = 0; line < MAX_MESSAGE_LINES; line++)
        {
            end = trimmed.indexOf('\n', end + 1);
            if (end == -1)
            {
                break;
            }
        }
        if (end != -1)
        {
            trimmed = trimmed.substring(0, end);
            cut = true;
        }
        if (trimmed.length() > MAX_MESSAGE_LENGTH)
        {
            trimmed = trimmed.substring(0, MAX_MESSAGE_LENGTH);
            cut = true;
        }
        return cut ? trimmed + ELLIPSIS : trimmed;
    }

    /** @return the commit's full id */
    public String getHash()
    {
        return hash;
    }

    /** @return the commit's short id, as Stash shows it */
    public String getDisplayHash()
    {
        return displayHash;
    }

    /** @return the message as the author wrote it, not escaped */
    public String getMessage()
    {
        return message;
    }

    public Date getDate()
    {
        return date;
    }

    /** @return the URL of the commit's page on the Stash server */
    public String getAbsoluteUrl()
    {
        return absoluteUrl;
    }

    public StashRepository getRepository()
    {
        return repository;
    }

    public Author getAuthor()
    {
        return author;
    }

    /** @return true when the commit has more than one parent */
    public boolean isMerge()
    {
        return parentCount > 1;
    }

    public Page<Change> getChanges()
    {
        return changes;
    }
}
