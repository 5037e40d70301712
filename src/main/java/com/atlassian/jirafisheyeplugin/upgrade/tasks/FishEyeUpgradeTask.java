package com.atlassian.jirafisheyeplugin.upgrade.tasks;

import com.atlassian.jirafisheyeplugin.upgrade.FishEyeUpgradeException;

/**
 * One step of the upgrade of what earlier versions of the plug-in stored.
 */
public interface FishEyeUpgradeTask
{
    /** @return whether there is anything left for {@link #doUpgrade()} to do */
    boolean isNeeded();

    void doUpgrade() throws FishEyeUpgradeException;

    /** @return whether the issue index must be rebuilt after {@link #doUpgrade()} */
    boolean reindexRequired();
}
