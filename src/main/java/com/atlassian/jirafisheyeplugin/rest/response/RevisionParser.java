/*
 * Turns each <row> under the response root into a Revision, in row order, by handing the row's
 * child texts to the revision helper of RevisionResponseParser, which adds the repository
 * instance's URL and Crucible flag; the row's reviews are read with the document's URL.
 */
package com.atlassian.jirafisheyeplugin.rest.response;

import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.children;
import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.date;
import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.reviews;
import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Revision;

/**
 * Reads one revision per {@code <row>}, with the reviews under its {@code <reviews>}; a row has no
 * state or ancestor.
 */
public class RevisionParser extends RevisionResponseParser
{
    public RevisionParser(FishEyeRepository repository)
    {
        super(repository);
    }

    public List<Revision> parse(FishEyeDocumentHolder document) throws IOException
    {
        final List<Revision> revisions = new ArrayList<Revision>();
        for (Element row : children(document.getResponse(), "row"))
        {
            // The three line counts go through Integer.parseInt, so a count that is not a plain
            // decimal integer throws NumberFormatException, which is unchecked, escapes parse
            // outside its IOException contract and drops every row already read.
            revisions.add(revision(text(row, "path"), text(row, "revision"), text(row, "author"), date(text(row, "date")), null,
                    Integer.parseInt(text(row, "totalLines")), Integer.parseInt(text(row, "linesAdded")),
                    Integer.parseInt(text(row, "linesRemoved")), text(row, "csid"), null, text(row, "comment"),
                    reviews(row, document.getUrl())));
        }
        return revisions;
    }
}
