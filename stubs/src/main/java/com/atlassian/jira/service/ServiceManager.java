/* Stand-in for the host's (Jira) API: the plug-in only receives it. */
package com.atlassian.jira.service;

/** The host's registry of scheduled services. */
public interface ServiceManager
{
}
