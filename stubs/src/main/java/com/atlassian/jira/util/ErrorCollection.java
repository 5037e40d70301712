/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

/** The errors of a service call: messages, and errors by field name. */
public interface ErrorCollection
{
    /** Why a request failed. */
    enum Reason
    {
    }

    void addError(String field, String message);

    void addErrorMessage(String message);

    void addErrorMessages(Collection<String> messages);

    /** @return the errors by field name */
    Map<String, String> getErrors();

    Collection<String> getErrorMessages();

    boolean hasAnyErrors();
}
