/*
 * Part of the example host that plays Jira: the application links' request factory, sending real
 * HTTP requests with the JDK to the linked application.
 */
package examplehost;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ReturningResponseHandler;

/**
 * Serves application-link requests with plain JDK HTTP connections: a relative URL is joined to
 * the link's RPC URL with one slash, and the whole response body is read before the handler sees
 * it.
 */
class JdkRequestFactory implements ApplicationLinkRequestFactory
{
    private final URI rpcUrl;

    JdkRequestFactory(URI rpcUrl)
    {
        this.rpcUrl = rpcUrl;
    }

    public ApplicationLinkRequest createRequest(final Request.MethodType methodType, final String url)
    {
        return new ApplicationLinkRequest()
        {
            private int connectionTimeout;
            private int soTimeout;

            public ApplicationLinkRequest setConnectionTimeout(int connectionTimeout)
            {
                this.connectionTimeout = connectionTimeout;
                return this;
            }

            public ApplicationLinkRequest setSoTimeout(int soTimeout)
            {
                this.soTimeout = soTimeout;
                return this;
            }

            public <R> R executeAndReturn(ReturningResponseHandler<? super Response, R> handler) throws ResponseException
            {
                final String target = url.contains("://") ? url : rpcUrl.toString().replaceAll("/+$", "") + "/" + url.replaceAll("^/+", "");
                try
                {
                    // Unlike Jira's authenticating request factories, this request sends no
                    // credentials, headers or body.
                    final HttpURLConnection connection = (HttpURLConnection) URI.create(target).toURL().openConnection();
                    connection.setRequestMethod(methodType.name());
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(connectionTimeout);
                    connection.setReadTimeout(soTimeout);
                    final int status = connection.getResponseCode();
                    final InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    final byte[] body = stream == null ? new byte[0] : stream.readAllBytes();
                    final String statusText = connection.getResponseMessage();
                    connection.disconnect();
                    return handler.handle(new Response()
                    {
                        public int getStatusCode()
                        {
                            return status;
                        }

                        public String getStatusText()
                        {
                            return statusText;
                        }

                        public boolean isSuccessful()
                        {
                            return status >= 200 && status < 300;
                        }

                        public String getHeader(String name)
                        {
                            return connection.getHeaderField(name);
                        }

                        public InputStream getResponseBodyAsStream()
                        {
                            return new ByteArrayInputStream(body);
                        }
                    });
                }
                catch (IOException e)
                {
                    throw new ResponseException("Request to " + target + " failed: " + e.getMessage(), e);
                }
            }
        };
    }
}
