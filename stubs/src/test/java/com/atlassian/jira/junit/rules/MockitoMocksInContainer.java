/*
 * Stand-in for the host's (Jira) test library: a rule that makes the test's Mockito mocks and
 * lets the code under test look up its @AvailableInContainer fields through ComponentAccessor.
 */
package com.atlassian.jira.junit.rules;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.component.ComponentAccessor;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.mockito.MockitoAnnotations;

public class MockitoMocksInContainer implements TestRule, ComponentAccessor.Worker
{
    private final Object test;
    private final List<Object> components = new ArrayList<Object>();

    private MockitoMocksInContainer(Object test)
    {
        this.test = test;
    }

    public static MockitoMocksInContainer forTest(Object test)
    {
        return new MockitoMocksInContainer(test);
    }

    public Statement apply(final Statement base, Description description)
    {
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                MockitoAnnotations.initMocks(test);
                for (Field field : test.getClass().getDeclaredFields())
                {
                    if (field.isAnnotationPresent(AvailableInContainer.class))
                    {
                        field.setAccessible(true);
                        components.add(field.get(test));
                    }
                }
                ComponentAccessor.initialiseWorker(MockitoMocksInContainer.this);
                try
                {
                    base.evaluate();
                }
                finally
                {
                    ComponentAccessor.initialiseWorker(null);
                }
            }
        };
    }

    public <T> T getComponent(Class<T> componentClass)
    {
        for (Object component : components)
        {
            if (componentClass.isInstance(component))
            {
                return componentClass.cast(component);
            }
        }
        return null;
    }

    public <T> T getOSGiComponentInstanceOfType(Class<T> componentClass)
    {
        return getComponent(componentClass);
    }
}
