/*
 * Builds one RevisionStats per <row> under the response root, in row order, from the row's csid,
 * added and removed line counts and date; nothing here depends on a repository, so the parser
 * holds no state.
 */
package com.atlassian.jirafisheyeplugin.rest.response;

import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.children;
import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.date;
import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import com.atlassian.jirafisheyeplugin.domain.fisheye.RevisionStats;

/**
 * Reads one RevisionStats per {@code <row>}.
 */
public class RevisionStatsParser implements ResponseParser<RevisionStats>
{
    public List<RevisionStats> parse(FishEyeDocumentHolder document) throws IOException
    {
        final List<RevisionStats> stats = new ArrayList<RevisionStats>();
        for (Element row : children(document.getResponse(), "row"))
        {
            // A count that is not a plain decimal integer makes parseInt throw
            // NumberFormatException, ending the whole parse.
            stats.add(new RevisionStats(text(row, "csid"), Integer.parseInt(text(row, "linesAdded")),
                    Integer.parseInt(text(row, "linesRemoved")), date(text(row, "date"))));
        }
        return stats;
    }
}
