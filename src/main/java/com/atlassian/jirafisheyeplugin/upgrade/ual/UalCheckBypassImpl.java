package com.atlassian.jirafisheyeplugin.upgrade.ual;

import com.atlassian.jirafisheyeplugin.upgrade.FishEyeUpgradeException;

/**
 * The plug-in keeps no check of its own that the bypass would lift: the closure simply runs.
 */
public class UalCheckBypassImpl implements UalCheckBypass
{
    public void withNoCheck(Closure<FishEyeUpgradeException> closure) throws FishEyeUpgradeException
    {
        closure.execute();
    }
}
