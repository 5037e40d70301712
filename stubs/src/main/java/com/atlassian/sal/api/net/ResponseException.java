/* Stand-in for a library bundled with the host (SAL): a failed HTTP exchange. */
package com.atlassian.sal.api.net;

public class ResponseException extends Exception
{
    public ResponseException(String message)
    {
        super(message);
    }

    public ResponseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
