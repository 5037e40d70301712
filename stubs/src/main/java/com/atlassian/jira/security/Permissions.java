/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.security;

public class Permissions
{
    public static final int ADMINISTER = 0;
    public static final int BROWSE = 10;
    public static final int VIEW_VERSION_CONTROL = 29;
}
