package com.atlassian.jirafisheyeplugin.upgrade.ual;

import com.atlassian.jirafisheyeplugin.upgrade.FishEyeUpgradeException;

/**
 * Runs the upgrade to application links without the check that application links are in use.
 */
public interface UalCheckBypass
{
    /** Runs the closure on the calling thread, without the check. */
    void withNoCheck(Closure<FishEyeUpgradeException> closure) throws FishEyeUpgradeException;

    interface Closure<E extends Exception>
    {
        void execute() throws E;
    }
}
