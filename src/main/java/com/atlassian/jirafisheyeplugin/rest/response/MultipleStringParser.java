/*
 * Returns the trimmed text of each string child of the root in document order, keeping duplicates
 * and blanks.
 */
package com.atlassian.jirafisheyeplugin.rest.response;

import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.texts;

import java.util.List;

/**
 * Reads every {@code <string>} of the answer.
 */
public class MultipleStringParser implements ResponseParser<String>
{
    public List<String> parse(FishEyeDocumentHolder document)
    {
        return texts(document.getResponse(), "string");
    }
}
