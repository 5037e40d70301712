package com.atlassian.jirafisheyeplugin.util;

/**
 * Normalises the URLs of FishEye/Crucible instances and reloads the global settings.
 */
public interface ConfigUtil
{
    /** @return the URL with a trailing {@code /}, or null for a blank one */
    String resolveUrl(String url);

    /** @return the URL the plug-in calls: the RPC URL, else the display URL, resolved */
    String resolveRpcUrl(String rpcUrl, String displayUrl);

    /** Reads the global settings again from the plug-in's properties. */
    void reloadProperties();
}
