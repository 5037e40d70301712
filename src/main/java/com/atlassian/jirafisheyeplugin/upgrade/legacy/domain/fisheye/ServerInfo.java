package com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye;

import java.io.InputStream;

import org.dom4j.DocumentException;

/**
 * What a FishEye/Crucible server says about itself, as earlier versions read it: the present
 * {@link com.atlassian.jirafisheyeplugin.domain.fisheye.ServerInfo} does the reading.
 */
public class ServerInfo
{
    private final com.atlassian.jirafisheyeplugin.domain.fisheye.ServerInfo serverInfo;

    private ServerInfo(com.atlassian.jirafisheyeplugin.domain.fisheye.ServerInfo serverInfo)
    {
        this.serverInfo = serverInfo;
    }

    /** Reads the server's answer; no external entity or DTD is loaded. */
    public static ServerInfo fromXML(InputStream xml) throws DocumentException
    {
        return new ServerInfo(com.atlassian.jirafisheyeplugin.domain.fisheye.ServerInfo.fromXML(xml));
    }

    public boolean isCrucible()
    {
        return serverInfo.isCrucible();
    }
}
