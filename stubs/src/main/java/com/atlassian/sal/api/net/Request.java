/* Stand-in for a library bundled with the host (SAL): only the members the plug-in calls. */
package com.atlassian.sal.api.net;

public interface Request
{
    enum MethodType
    {
        GET, POST, PUT, DELETE
    }
}
