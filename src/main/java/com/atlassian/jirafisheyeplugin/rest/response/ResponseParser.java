package com.atlassian.jirafisheyeplugin.rest.response;

import java.io.IOException;
import java.util.List;

/**
 * Reads the objects out of a FishEye/Crucible server's XML answer.
 */
public interface ResponseParser<T>
{
    /**
     * @return the objects in document order; never null
     * @throws IOException if the answer holds a date that cannot be read
     */
    List<T> parse(FishEyeDocumentHolder document) throws IOException;
}
