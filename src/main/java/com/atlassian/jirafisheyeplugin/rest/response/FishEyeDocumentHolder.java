package com.atlassian.jirafisheyeplugin.rest.response;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * A FishEye/Crucible server's XML answer, with the server it came from.
 */
public class FishEyeDocumentHolder
{
    private final Document document;
    private final String url;
    private final boolean crucible;

    /**
     * @param url the URL users browse on the server that answered
     * @param crucible whether that server runs Crucible
     */
    public FishEyeDocumentHolder(Document document, String url, boolean crucible)
    {
        this.document = document;
        this.url = url;
        this.crucible = crucible;
    }

    /** @return the answer's root element: {@code <response>}, or {@code <serverInfo>} */
    Element getResponse()
    {
        return document.getRootElement();
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isCrucible()
    {
        return crucible;
    }
}
