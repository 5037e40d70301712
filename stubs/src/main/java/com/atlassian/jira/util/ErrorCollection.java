/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

/** The errors of a form: each field's message, by the field's name. */
public interface ErrorCollection
{
    /** Why a request failed. */
    enum Reason
    {
    }

    void addError(String field, String message);

    Collection<String> getErrorMessages();

    /** @return each field's message, by the field's name */
    Map<String, String> getErrors();

    boolean hasAnyErrors();
}
