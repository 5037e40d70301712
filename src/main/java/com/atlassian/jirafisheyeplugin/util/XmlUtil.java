package com.atlassian.jirafisheyeplugin.util;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Reads the XML that FishEye/Crucible servers answer.
 */
public class XmlUtil
{
    /**
     * @return a reader that accepts a DOCTYPE but loads no external entity or DTD, so that an
     *         answer cannot make the plug-in read files or URLs
     */
    public static SAXReader newSafeReader() throws DocumentException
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
        return reader;
    }
}
