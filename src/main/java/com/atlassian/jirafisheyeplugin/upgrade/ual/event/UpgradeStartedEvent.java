package com.atlassian.jirafisheyeplugin.upgrade.ual.event;

/**
 * Published when the upgrade of the plug-in's settings to application links starts. Listeners
 * that react to link changes ignore them until {@link UpgradeFinishedEvent}.
 */
public final class UpgradeStartedEvent
{
    @Override
    public boolean equals(Object o)
    {
        return o instanceof UpgradeStartedEvent;
    }

    @Override
    public int hashCode()
    {
        return UpgradeStartedEvent.class.getName().hashCode();
    }

    @Override
    public String toString()
    {
        return "UpgradeStartedEvent";
    }
}
