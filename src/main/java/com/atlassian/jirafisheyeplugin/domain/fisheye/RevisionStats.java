/*
 * Holds the csid, the added and removed line counts and the date given to the constructor. The
 * getters return them unchanged, and nothing is computed or checked.
 */
package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.util.Date;

/**
 * The lines a changeset added and removed in one file.
 */
public class RevisionStats
{
    private final String csid;
    private final int linesAdded;
    private final int linesRemoved;
    /**
     * Kept by reference, not copied.
     */
    private final Date date;

    public RevisionStats(String csid, int linesAdded, int linesRemoved, Date date)
    {
        this.csid = csid;
        this.linesAdded = linesAdded;
        this.linesRemoved = linesRemoved;
        this.date = date;
    }

    public String getCsid()
    {
        return csid;
    }

    public int getLinesAdded()
    {
        return linesAdded;
    }

    public int getLinesRemoved()
    {
        return linesRemoved;
    }

    public Date getDate()
    {
        return date;
    }
}
