/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the errors in memory, in the order they came. */
public class SimpleErrorCollection implements ErrorCollection
{
    private final Map<String, String> errors = new LinkedHashMap<String, String>();
    private final List<String> errorMessages = new ArrayList<String>();

    public void addError(String field, String message)
    {
        errors.put(field, message);
    }

    public void addErrorMessage(String message)
    {
        errorMessages.add(message);
    }

    public void addErrorMessages(Collection<String> messages)
    {
        errorMessages.addAll(messages);
    }

    public Map<String, String> getErrors()
    {
        return errors;
    }

    public Collection<String> getErrorMessages()
    {
        return errorMessages;
    }

    public boolean hasAnyErrors()
    {
        return !errors.isEmpty() || !errorMessages.isEmpty();
    }
}
