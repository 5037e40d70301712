package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.io.InputStream;

import org.dom4j.DocumentException;
import org.dom4j.Element;

import com.atlassian.jirafisheyeplugin.util.XmlUtil;

/**
 * What a FishEye/Crucible server says about itself:
 * {@code <serverInfo><isCrucible/><isFishEye/><version><releaseNumber/></version></serverInfo>}.
 */
public class ServerInfo
{
    private final boolean crucible;
    private final boolean fishEye;
    private final String releaseNumber;

    private ServerInfo(boolean crucible, boolean fishEye, String releaseNumber)
    {
        this.crucible = crucible;
        this.fishEye = fishEye;
        this.releaseNumber = releaseNumber;
    }

    /** @return what a server that runs both FishEye and Crucible, of no known version, says */
    public static ServerInfo fisheyeAndCrucible()
    {
        return new ServerInfo(true, true, null);
    }

    /**
     * Reads the server's answer. A DOCTYPE is allowed, but no external entity or DTD is loaded.
     */
    public static ServerInfo fromXML(InputStream xml) throws DocumentException
    {
        return fromElement(XmlUtil.newSafeReader().read(xml).getRootElement());
    }

    /** Reads the {@code <serverInfo>} element. */
    public static ServerInfo fromElement(Element serverInfo)
    {
        final Element version = serverInfo.element("version");
        return new ServerInfo(Boolean.parseBoolean(serverInfo.elementTextTrim("isCrucible")),
                Boolean.parseBoolean(serverInfo.elementTextTrim("isFishEye")),
                version == null ? null : version.elementTextTrim("releaseNumber"));
    }

    /**
     * @return the version as a number that orders versions: major, minor and patch take three
     *         digits each, so "4.9.0" gives 4009000; 0 for no version
     */
    public static int convertVersionStringToNumber(String version)
    {
        final String[] parts = version == null ? new String[0] : version.split("\\.");
        int number = 0;
        for (int i = 0; i < 3; i++)
        {
            // A part's trailing text, as in "0-beta", does not count
            final String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
            number = number * 1000 + (digits.isEmpty() ? 0 : Integer.parseInt(digits));
        }
        return number;
    }

    /** @return whether the server runs Crucible */
    public boolean isCrucible()
    {
        return crucible;
    }

    /** @return whether the server runs FishEye */
    public boolean isFishEye()
    {
        return fishEye;
    }

    /** @return the server's version, e.g. "4.9.0"; null if it gave none */
    public String getReleaseNumber()
    {
        return releaseNumber;
    }
}
