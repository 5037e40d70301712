/* Stand-in for the host's (Jira) test library: a component container of the test's own objects. */
package com.atlassian.jira.mock.component;

import com.atlassian.jira.component.ComponentAccessor;

import java.util.HashMap;
import java.util.Map;

public class MockComponentWorker implements ComponentAccessor.Worker
{
    private final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();

    public <T> MockComponentWorker addMock(Class<T> componentClass, T component)
    {
        components.put(componentClass, component);
        return this;
    }

    /** Answers the static look-ups from now on. */
    public MockComponentWorker init()
    {
        ComponentAccessor.initialiseWorker(this);
        return this;
    }

    /** @return the registered object, or null */
    public <T> T getComponent(Class<T> componentClass)
    {
        return componentClass.cast(components.get(componentClass));
    }

    public <T> T getOSGiComponentInstanceOfType(Class<T> componentClass)
    {
        return getComponent(componentClass);
    }
}
