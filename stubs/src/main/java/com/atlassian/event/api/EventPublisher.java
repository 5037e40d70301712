/* Stand-in for the host's event library (atlassian-event): only the members the plug-in calls. */
package com.atlassian.event.api;

public interface EventPublisher
{
    void publish(Object event);

    /** Subscribes the listener's {@link EventListener} methods. */
    void register(Object listener);

    void unregister(Object listener);
}
