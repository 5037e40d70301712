package com.atlassian.jirafisheyeplugin.config;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.ClearCacheEvent;

/**
 * Refreshes by announcing a cleared cache, which the stores answer by reading their data again.
 */
public class RefreshManagerImpl implements RefreshManager
{
    private final EventPublisher eventPublisher;

    public RefreshManagerImpl(EventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
    }

    public void refreshAll()
    {
        eventPublisher.publish(new ClearCacheEvent());
    }
}
