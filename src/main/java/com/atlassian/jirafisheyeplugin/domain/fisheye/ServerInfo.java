package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.io.InputStream;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * What a FishEye/Crucible server says about itself:
 * {@code <serverInfo><isCrucible>true</isCrucible>...</serverInfo>}.
 */
public class ServerInfo
{
    private final boolean crucible;

    private ServerInfo(boolean crucible)
    {
        this.crucible = crucible;
    }

    /** @return what a server that runs both FishEye and Crucible says */
    public static ServerInfo fisheyeAndCrucible()
    {
        return new ServerInfo(true);
    }

    /**
     * Reads the server's answer. A DOCTYPE is allowed, but no external entity or DTD is loaded.
     */
    public static ServerInfo fromXML(InputStream xml) throws DocumentException
    {
        final SAXReader reader = new SAXReader();
        try
        {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (SAXException e)
        {
            throw new DocumentException("The XML parser cannot be made safe", e);
        }
        final String isCrucible = reader.read(xml).getRootElement().elementText("isCrucible");
        return new ServerInfo(isCrucible != null && Boolean.parseBoolean(isCrucible.trim()));
    }

    /** @return whether the server runs Crucible */
    public boolean isCrucible()
    {
        return crucible;
    }
}
