/* Stand-in for the host's user directory API (crowd): only the members the plug-in calls. */
package com.atlassian.crowd.embedded.api;

/** A user of the host's user directory. */
public interface User
{
    String getName();
}
