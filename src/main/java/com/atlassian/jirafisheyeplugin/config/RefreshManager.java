package com.atlassian.jirafisheyeplugin.config;

/**
 * Refreshes the plug-in's cached data (instances, repositories, Crucible projects) from the
 * FishEye/Crucible servers.
 */
public interface RefreshManager
{
    /** Makes every store drop what it cached, so that it is read again. */
    void refreshAll();
}
