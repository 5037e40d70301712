/* Stand-in for the host's (Jira) test library: a request that holds parameters and a session. */
package com.atlassian.jira.mock.servlet;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/** Any other member of the request is unsupported. */
public class MockHttpServletRequest extends HttpServletRequestWrapper
{
    private final Map<String, String[]> parameters = new HashMap<String, String[]>();
    private final HttpSession session;

    public MockHttpServletRequest(HttpSession session)
    {
        super((HttpServletRequest) Proxy.newProxyInstance(MockHttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    throw new UnsupportedOperationException(method.getName());
                }));
        this.session = session;
    }

    public void setParameter(String name, String value)
    {
        parameters.put(name, new String[] {value});
    }

    @Override
    public String getParameter(String name)
    {
        final String[] values = parameters.get(name);
        return values == null ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name)
    {
        return parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap()
    {
        // The live, modifiable map comes back, unlike the servlet API, which returns an immutable
        // one.
        return parameters;
    }

    @Override
    public HttpSession getSession()
    {
        return session;
    }

    /**
     * The create flag is ignored; a container returns null for false without a session.
     */
    @Override
    public HttpSession getSession(boolean create)
    {
        return session;
    }
}
