/*
 * Returns the trimmed text of the first <string> child of the response root as a one-item list, or
 * an empty list when there is none.
 */
package com.atlassian.jirafisheyeplugin.rest.response;

import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * Reads the answer's {@code <string>}, whole.
 */
public class SingleStringParser implements ResponseParser<String>
{
    public List<String> parse(FishEyeDocumentHolder document)
    {
        final Element string = document.getResponse().element("string");
        return string == null ? Collections.<String>emptyList() : Collections.singletonList(string.getText().trim());
    }
}
