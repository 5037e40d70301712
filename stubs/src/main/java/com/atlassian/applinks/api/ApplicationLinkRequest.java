/* Stand-in for the host's application-links API: one request to a linked application. */
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ReturningResponseHandler;

public interface ApplicationLinkRequest
{
    ApplicationLinkRequest setConnectionTimeout(int connectionTimeout);

    ApplicationLinkRequest setSoTimeout(int soTimeout);

    /** Sends the request (redirects are not followed) and hands the response to the handler. */
    <R> R executeAndReturn(ReturningResponseHandler<? super Response, R> responseHandler) throws ResponseException;
}
