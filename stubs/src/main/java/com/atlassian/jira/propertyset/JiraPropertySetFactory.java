/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.propertyset;

import com.opensymphony.module.propertyset.PropertySet;

public interface JiraPropertySetFactory
{
    /** @return a property set stored under this key, with its values cached */
    PropertySet buildCachingDefaultPropertySet(String key);
}
