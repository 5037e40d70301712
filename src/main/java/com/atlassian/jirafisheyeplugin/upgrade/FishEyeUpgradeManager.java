package com.atlassian.jirafisheyeplugin.upgrade;

/**
 * Brings the data that earlier versions of the plug-in stored up to date.
 */
public interface FishEyeUpgradeManager
{
    /** Runs the upgrade tasks that are needed. */
    void doUpgrades();
}
