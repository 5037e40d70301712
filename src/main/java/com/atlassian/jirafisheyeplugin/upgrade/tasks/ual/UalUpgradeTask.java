/*
 * Upgrade task that passes both the need check and the work to the application-link upgrader. The
 * work runs through the bypass, so the check that links are in use does not stop it.
 */
package com.atlassian.jirafisheyeplugin.upgrade.tasks.ual;

import com.atlassian.jirafisheyeplugin.upgrade.FishEyeUpgradeException;
import com.atlassian.jirafisheyeplugin.upgrade.tasks.FishEyeUpgradeTask;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalCheckBypass;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalUpgrader;

/**
 * Upgrades the legacy FishEye instances to application links.
 */
public class UalUpgradeTask implements FishEyeUpgradeTask
{
    private final UalCheckBypass ualCheckBypass;
    private final UalUpgrader ualUpgrader;

    public UalUpgradeTask(UalCheckBypass ualCheckBypass, UalUpgrader ualUpgrader)
    {
        this.ualCheckBypass = ualCheckBypass;
        this.ualUpgrader = ualUpgrader;
    }

    public boolean isNeeded()
    {
        return ualUpgrader.isNeeded();
    }

    public void doUpgrade() throws FishEyeUpgradeException
    {
        // The method reference defers the upgrade until the bypass runs it; a
        // FishEyeUpgradeException it throws passes out unchanged.
        ualCheckBypass.withNoCheck(ualUpgrader::upgrade);
    }

    public boolean reindexRequired()
    {
        return false;
    }
}
