package com.atlassian.jirafisheyeplugin.upgrade.ual.event;

/**
 * Published when the upgrade of the plug-in's settings to application links has ended.
 */
public final class UpgradeFinishedEvent
{
    @Override
    public boolean equals(Object o)
    {
        return o instanceof UpgradeFinishedEvent;
    }

    @Override
    public int hashCode()
    {
        return UpgradeFinishedEvent.class.getName().hashCode();
    }

    @Override
    public String toString()
    {
        return "UpgradeFinishedEvent";
    }
}
