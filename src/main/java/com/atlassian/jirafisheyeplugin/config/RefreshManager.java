package com.atlassian.jirafisheyeplugin.config;

/**
 * Refreshes the plug-in's cached data (instances, repositories, Crucible projects) from the
 * FishEye/Crucible servers.
 */
public interface RefreshManager
{
}
