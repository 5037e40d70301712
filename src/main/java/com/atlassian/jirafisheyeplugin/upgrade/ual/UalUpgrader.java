package com.atlassian.jirafisheyeplugin.upgrade.ual;

/**
 * Moves the FishEye instances of earlier versions' settings to application links.
 */
public interface UalUpgrader
{
    /** @return whether settings are left to move */
    boolean isNeeded();
}
