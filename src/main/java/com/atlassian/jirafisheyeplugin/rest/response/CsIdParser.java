/*
 * Gathers the csid text of each row child of the root into a list.
 */
package com.atlassian.jirafisheyeplugin.rest.response;

import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.children;
import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.text;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * Reads the {@code <csid>} of every {@code <row>}, each csid once, in first-seen order.
 */
public class CsIdParser implements ResponseParser<String>
{
    public List<String> parse(FishEyeDocumentHolder document)
    {
        final Set<String> csids = new LinkedHashSet<String>();
        for (Element row : children(document.getResponse(), "row"))
        {
            // The set drops repeats: rows with csids a, b, a give [a, b]. A row without a csid
            // adds "" once.
            csids.add(text(row, "csid"));
        }
        return new ArrayList<String>(csids);
    }
}
