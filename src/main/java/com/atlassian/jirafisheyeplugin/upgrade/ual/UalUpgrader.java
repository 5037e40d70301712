package com.atlassian.jirafisheyeplugin.upgrade.ual;

import com.atlassian.jirafisheyeplugin.upgrade.FishEyeUpgradeException;

/**
 * Turns the legacy FishEye instances into application links, and gives each FishEye/Crucible
 * application link a legacy instance.
 */
public interface UalUpgrader
{
    /**
     * @return whether an instance is not upgraded or its link is gone, or a link has no
     *         instance
     */
    boolean isNeeded();

    void upgrade() throws FishEyeUpgradeException;
}
