/*
 * Verifies that PropertySetHolderImpl keeps one PropertySet until reset and hands the same
 * instance to other threads. The factory mock returns propertySet1 on its first build call and
 * propertySet2 on every later one. A holder that rebuilt on each get would therefore fail the
 * same-reference checks, and one that ignored reset would fail the not-same check.
 */
package com.atlassian.jirafisheyeplugin.config;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.concurrent.atomic.AtomicReference;

import junit.framework.TestCase;

import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class PropertySetHolderImplTest extends TestCase {
    @Mock
    private JiraPropertySetFactory jiraPropertySetFactory;
    @Mock
    private PropertySet propertySet1;
    @Mock
    private PropertySet propertySet2;

    private PropertySetHolder propertySetHolder;

    @Override
    public void setUp() throws Exception {
        MockitoAnnotations.initMocks(this);

        // Consecutive return values: the first call yields propertySet1 and all later calls yield
        // propertySet2. This ordering is what lets the tests tell a cached value from a rebuilt
        // one.
        Mockito.when(jiraPropertySetFactory.buildCachingDefaultPropertySet(Matchers.anyString()))
                .thenReturn(propertySet1, propertySet2);

        propertySetHolder = new PropertySetHolderImpl(jiraPropertySetFactory);
    }

    public void testPropertySetHolderReturnsTheSameReferenceAllTheTime() throws Exception {
        PropertySet expected = propertySetHolder.get();
        this.assertSame("should be getting back the same object", expected, propertySetHolder.get());
        this.assertSame("should be getting back the same object", expected, propertySetHolder.get());
    }

    public void testPropertySetHolderReturnsDifferentReferenceAfterReset() throws Exception {
        PropertySet beforeReset = propertySetHolder.get();
        // After reset the next get has to build again, which with this stub yields propertySet2.
        // The following get must then return that same object.
        propertySetHolder.reset();
        PropertySet afterReset = propertySetHolder.get();
        this.assertNotSame("should NOT be getting back the same object after reset", beforeReset, afterReset);
        this.assertSame("should be getting back the same object", afterReset, propertySetHolder.get());
    }

    public void testPropertySetHolderReturnsTheSameReferenceInDifferentThreads() throws Exception {
        PropertySet currentThread = propertySetHolder.get();

        final AtomicReference<PropertySet> otherThread = new AtomicReference<PropertySet>(null);
        // The worker stores what get() returns into otherThread. The main thread called get first,
        // so a shared cache gives the worker the same propertySet1 rather than a newly built
        // propertySet2.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(!otherThread.compareAndSet(null, propertySetHolder.get()));
            }
        });
        thread.start();
        // join waits at most 30 seconds. If the worker has not stored a value by then, otherThread
        // still holds null and the assertSame fails.
        thread.join(30000L);

        this.assertSame("should be getting back the same objects from a different thread",
                currentThread, otherThread.get());
    }
}
