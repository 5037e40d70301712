/* Stand-in for the host's (Jira) test library: a session whose attributes live in a given map. */
package com.atlassian.jira.mock.servlet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

public class MockHttpSession implements HttpSession
{
    private final Map<String, Object> attributes;

    public MockHttpSession(Map<String, Object> attributes)
    {
        this.attributes = attributes;
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public Enumeration<String> getAttributeNames()
    {
        return Collections.enumeration(attributes.keySet());
    }

    public void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }

    public void removeAttribute(String name)
    {
        attributes.remove(name);
    }

    public Object getValue(String name)
    {
        return getAttribute(name);
    }

    public String[] getValueNames()
    {
        return attributes.keySet().toArray(new String[0]);
    }

    public void putValue(String name, Object value)
    {
        setAttribute(name, value);
    }

    public void removeValue(String name)
    {
        removeAttribute(name);
    }

    public long getCreationTime()
    {
        return 0;
    }

    public String getId()
    {
        return "mock";
    }

    public long getLastAccessedTime()
    {
        return 0;
    }

    public ServletContext getServletContext()
    {
        return null;
    }

    public void setMaxInactiveInterval(int interval)
    {
    }

    public int getMaxInactiveInterval()
    {
        return 0;
    }

    @SuppressWarnings("deprecation")
    public javax.servlet.http.HttpSessionContext getSessionContext()
    {
        return null;
    }

    /**
     * Only the shared map is emptied and the session stays usable, unlike the servlet API, where
     * later calls throw IllegalStateException.
     */
    public void invalidate()
    {
        attributes.clear();
    }

    public boolean isNew()
    {
        return false;
    }
}
