package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A changeset of a FishEye repository. Two changesets are the same when their repository, csid and
 * instance URL are.
 */
public class Changeset
{
    private final String rep;
    private final String csid;
    private final String author;
    private final Date date;
    private final String msg;
    private final List<Revision> revisions;
    private final String url;
    private final boolean crucibleIntegrationEnabled;
    private final String branch;

    /**
     * A changeset known only by its id.
     */
    public Changeset(String rep, String csid, String url, boolean crucibleIntegrationEnabled, String branch)
    {
        this(rep, csid, null, null, null, Collections.<Revision>emptyList(), url, crucibleIntegrationEnabled, branch);
    }

    /**
     * @param url the URL of the FishEye instance the changeset lives on
     * @param crucibleIntegrationEnabled whether that instance runs Crucible
     */
    public Changeset(String rep, String csid, String author, Date date, String msg, List<Revision> revisions, String url,
            boolean crucibleIntegrationEnabled, String branch)
    {
        this.rep = rep;
        this.csid = csid;
        this.author = author;
        this.date = date;
        this.msg = msg;
        this.revisions = revisions;
        this.url = url;
        this.crucibleIntegrationEnabled = crucibleIntegrationEnabled;
        this.branch = branch;
    }

    /** @return the repository's name */
    public String getRep()
    {
        return rep;
    }

    public String getCsid()
    {
        return csid;
    }

    public String getAuthor()
    {
        return author;
    }

    public Date getDate()
    {
        return date;
    }

    /** @return the commit message */
    public String getMsg()
    {
        return msg;
    }

    public List<Revision> getRevisions()
    {
        return revisions;
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isCrucibleIntegrationEnabled()
    {
        return crucibleIntegrationEnabled;
    }

    public String getBranch()
    {
        return branch;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Changeset))
        {
            return false;
        }
        final Changeset other = (Changeset) o;
        return Objects.equals(rep, other.rep) && Objects.equals(csid, other.csid) && Objects.equals(url, other.url);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(rep, csid, url);
    }

    @Override
    public String toString()
    {
        return "Changeset[" + rep + ":" + csid + "]";
    }
}
