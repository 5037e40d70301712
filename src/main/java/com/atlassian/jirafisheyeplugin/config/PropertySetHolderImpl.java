/*
 * Builds the plug-in's caching property set on first use and hands the same instance to every
 * thread, through double-checked locking on a volatile field. reset clears it so that the next get
 * builds it again from the factory.
 */
package com.atlassian.jirafisheyeplugin.config;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.opensymphony.module.propertyset.PropertySet;

public class PropertySetHolderImpl implements PropertySetHolder
{
    /** The key the plug-in's property set is stored under. */
    static final String PROPERTY_SET_KEY = "jira.plugin.fisheye";

    private final JiraPropertySetFactory jiraPropertySetFactory;
    /**
     * volatile lets a thread that reads without the lock see a fully built set.
     */
    private volatile PropertySet propertySet;

    public PropertySetHolderImpl(JiraPropertySetFactory jiraPropertySetFactory)
    {
        this.jiraPropertySetFactory = jiraPropertySetFactory;
    }

    public PropertySet get()
    {
        PropertySet result = propertySet;
        if (result == null)
        {
            synchronized (this)
            {
                // The read is repeated under the lock, so that two threads that both saw null
                // build only one set.
                result = propertySet;
                if (result == null)
                {
                    result = jiraPropertySetFactory.buildCachingDefaultPropertySet(PROPERTY_SET_KEY);
                    propertySet = result;
                }
            }
        }
        return result;
    }

    /**
     * Synchronized so that it cannot run between the second read and the assignment in get; a
     * caller that already holds the old set keeps it.
     */
    public synchronized void reset()
    {
        propertySet = null;
    }
}
