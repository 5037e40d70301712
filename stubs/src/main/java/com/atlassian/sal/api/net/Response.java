/* Stand-in for a library bundled with the host (SAL): an HTTP response. */
package com.atlassian.sal.api.net;

import java.io.InputStream;

public interface Response
{
    int getStatusCode();

    String getStatusText();

    boolean isSuccessful();

    String getHeader(String name);

    InputStream getResponseBodyAsStream() throws ResponseException;
}
