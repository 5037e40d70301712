/*
 * Holds one file revision's values in final fields. The constructor stores each argument as given
 * and each getter returns it unchanged, so nothing is computed, defaulted or checked.
 */
package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.util.Date;
import java.util.List;

import com.atlassian.jirafisheyeplugin.domain.crucible.Review;

/**
 * One file's revision in a changeset.
 */
public class Revision
{
    private final String path;
    private final String rev;
    private final String author;
    /**
     * The Date is kept by reference, not copied, so a caller that changes the object it passed or
     * got back changes this revision too.
     */
    private final Date date;
    private final String state;
    /**
     * Line counts are stored as given. Nothing checks that they are non-negative or that added and
     * removed lines fit within totalLines.
     */
    private final int totalLines;
    private final int linesAdded;
    private final int linesRemoved;
    private final String csid;
    private final String ancestor;
    private final String msg;
    /**
     * This is the caller's list itself, not a copy, so changes the caller makes to it later show
     * through getReviews.
     */
    private final List<Review> reviews;
    private final String url;
    /**
     * Taken from the caller and not derived from reviews, so a revision can carry reviews while
     * this is false, or the reverse.
     */
    private final boolean crucibleIntegrationEnabled;

    /**
     * @param ancestor the revision this one follows
     * @param url the URL of the FishEye instance the revision lives on
     * @param crucibleIntegrationEnabled whether that instance runs Crucible
     */
    public Revision(String path, String rev, String author, Date date, String state, int totalLines, int linesAdded, int linesRemoved,
            String csid, String ancestor, String msg, List<Review> reviews, String url, boolean crucibleIntegrationEnabled)
    {
        // Every argument is stored without checks, so null strings, a null date or a null review
        // list pass straight through to the getters.
        this.path = path;
        this.rev = rev;
        this.author = author;
        this.date = date;
        this.state = state;
        this.totalLines = totalLines;
        this.linesAdded = linesAdded;
        this.linesRemoved = linesRemoved;
        this.csid = csid;
        this.ancestor = ancestor;
        this.msg = msg;
        this.reviews = reviews;
        this.url = url;
        this.crucibleIntegrationEnabled = crucibleIntegrationEnabled;
    }

    public String getPath()
    {
        return path;
    }

    public String getRev()
    {
        return rev;
    }

    public String getAuthor()
    {
        return author;
    }

    public Date getDate()
    {
        return date;
    }

    /** @return how the revision changed the file, e.g. "added" or "changed" */
    public String getState()
    {
        return state;
    }

    public int getTotalLines()
    {
        return totalLines;
    }

    public int getLinesAdded()
    {
        return linesAdded;
    }

    public int getLinesRemoved()
    {
        return linesRemoved;
    }

    public String getCsid()
    {
        return csid;
    }

    public String getAncestor()
    {
        return ancestor;
    }

    /** @return the commit message */
    public String getMsg()
    {
        return msg;
    }

    public List<Review> getReviews()
    {
        return reviews;
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isCrucibleIntegrationEnabled()
    {
        return crucibleIntegrationEnabled;
    }
}
