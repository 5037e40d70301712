/*
 * Reads every <revision> child of the response root, in order, from its attributes and <log> text
 * into a Revision through the shared revision helper; unlike the row-based parser it carries state
 * and ancestor but no reviews.
 */
package com.atlassian.jirafisheyeplugin.rest.response;

import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.children;
import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.date;
import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Revision;

/**
 * Reads a revision from
 * {@code <revision path rev author date state totalLines linesAdded linesRemoved csid ancestor><log/></revision>}.
 */
public class SingleRevisionParser extends RevisionResponseParser
{
    public SingleRevisionParser(FishEyeRepository repository)
    {
        super(repository);
    }

    public List<Revision> parse(FishEyeDocumentHolder document) throws IOException
    {
        final List<Revision> revisions = new ArrayList<Revision>();
        for (Element r : children(document.getResponse(), "revision"))
        {
            // dom4j's attributeValue gives null for an absent attribute, so a missing state,
            // ancestor or csid passes on as null, while a missing or non-numeric line count makes
            // Integer.parseInt throw NumberFormatException; the reviews are an immutable empty
            // list, so callers cannot add to them.
            revisions.add(revision(r.attributeValue("path"), r.attributeValue("rev"), r.attributeValue("author"), date(r.attributeValue("date")),
                    r.attributeValue("state"), Integer.parseInt(r.attributeValue("totalLines")), Integer.parseInt(r.attributeValue("linesAdded")),
                    Integer.parseInt(r.attributeValue("linesRemoved")), r.attributeValue("csid"), r.attributeValue("ancestor"), text(r, "log"),
                    Collections.<Review>emptyList()));
        }
        return revisions;
    }
}
