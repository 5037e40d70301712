/* Stand-in for a library bundled with the host (SAL): turns a response into a value. */
package com.atlassian.sal.api.net;

public interface ReturningResponseHandler<T extends Response, R>
{
    R handle(T response) throws ResponseException;
}
