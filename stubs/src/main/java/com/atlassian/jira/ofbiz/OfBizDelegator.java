/* Stand-in for the host's (Jira) API: the plug-in only receives it. */
package com.atlassian.jira.ofbiz;

/** The host's access to its database tables. */
public interface OfBizDelegator
{
}
