/*
 * Stand-in for the host's (Jira) test library: before each test, makes the test's Mockito mocks
 * (lenient) and puts the fields marked @AvailableInContainer in a new component container.
 */
package com.atlassian.jira.junit.rules;

import com.atlassian.jira.mock.component.MockComponentWorker;

import java.lang.reflect.Field;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.mockito.Mockito;
import org.mockito.MockitoSession;
import org.mockito.quality.Strictness;

public class MockitoMocksInContainer implements TestRule
{
    private final Object test;

    private MockitoMocksInContainer(Object test)
    {
        this.test = test;
    }

    public static TestRule forTest(Object test)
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
                final MockitoSession session = Mockito.mockitoSession().initMocks(test).strictness(Strictness.LENIENT).startMocking();
                try
                {
                    final MockComponentWorker worker = new MockComponentWorker();
                    for (Class<?> type = test.getClass(); type != Object.class; type = type.getSuperclass())
                    {
                        for (Field field : type.getDeclaredFields())
                        {
                            if (field.isAnnotationPresent(AvailableInContainer.class))
                            {
                                field.setAccessible(true);
                                worker.addMock((Class<Object>) field.getType(), field.get(test));
                            }
                        }
                    }
                    worker.init();
                    base.evaluate();
                }
                finally
                {
                    session.finishMocking();
                }
            }
        };
    }
}
