/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.license;

/** The plug-in calls none of its members; its tests name the type. */
public interface LicenseDetails
{
}
