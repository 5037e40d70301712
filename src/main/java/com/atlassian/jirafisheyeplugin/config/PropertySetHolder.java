package com.atlassian.jirafisheyeplugin.config;

import com.opensymphony.module.propertyset.PropertySet;

/**
 * Holds the Jira property set that keeps the plug-in's global settings.
 */
public interface PropertySetHolder
{
    /** @return the property set, built on first use and shared by every thread */
    PropertySet get();

    /** Drops the property set, so that the next {@link #get()} builds it afresh. */
    void reset();
}
