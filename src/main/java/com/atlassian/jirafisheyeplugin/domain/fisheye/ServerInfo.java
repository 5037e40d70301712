package com.atlassian.jirafisheyeplugin.domain.fisheye;

/**
 * What a FishEye/Crucible server runs.
 */
public class ServerInfo
{
    private final boolean crucible;

    private ServerInfo(boolean crucible)
    {
        this.crucible = crucible;
    }

    /** @return the information of a server that runs FishEye and Crucible */
    public static ServerInfo fisheyeAndCrucible()
    {
        return new ServerInfo(true);
    }

    public boolean isCrucible()
    {
        return crucible;
    }
}
