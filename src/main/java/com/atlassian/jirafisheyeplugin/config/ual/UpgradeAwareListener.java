package com.atlassian.jirafisheyeplugin.config.ual;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jirafisheyeplugin.upgrade.ual.event.UpgradeFinishedEvent;
import com.atlassian.jirafisheyeplugin.upgrade.ual.event.UpgradeStartedEvent;

/**
 * A listener to link events that ignores them while the upgrade to application links runs: the
 * upgrade makes the links itself. It subscribes when the host starts the plug-in
 * ({@link #onStart()}), not when it is built.
 */
public abstract class UpgradeAwareListener
{
    private final EventPublisher eventPublisher;
    private volatile boolean upgradeRunning;

    protected UpgradeAwareListener(EventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
    }

    /** Called by the host when it has enabled the plug-in. */
    public void onStart()
    {
        eventPublisher.register(this);
    }

    /** Called by the host before it disables the plug-in. */
    public void onStop()
    {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onUpgradeStarted(UpgradeStartedEvent event)
    {
        upgradeRunning = true;
    }

    @EventListener
    public void onUpgradeFinished(UpgradeFinishedEvent event)
    {
        upgradeRunning = false;
    }

    protected boolean isUpgradeRunning()
    {
        return upgradeRunning;
    }
}
