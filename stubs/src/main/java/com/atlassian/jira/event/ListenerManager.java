/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.event;

import com.atlassian.jira.event.issue.IssueEventListener;

/** The issue-event listeners the host keeps; it makes each from its class, with no arguments. */
public interface ListenerManager
{
    /** Installs a listener of the class under the name, unless one of the class is installed. */
    void createListener(String name, Class<? extends IssueEventListener> listenerClass);

    /** Removes the listeners of the class. */
    void deleteListener(Class<? extends IssueEventListener> listenerClass);
}
