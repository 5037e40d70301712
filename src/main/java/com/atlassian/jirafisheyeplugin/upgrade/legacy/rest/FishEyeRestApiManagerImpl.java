package com.atlassian.jirafisheyeplugin.upgrade.legacy.rest;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReference;

import org.dom4j.Document;
import org.dom4j.DocumentException;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.ual.ApplicationLinkIdMapper;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.util.XmlUtil;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ReturningResponseHandler;

/**
 * Sends GET requests to a legacy FishEye instance through the application link it was upgraded
 * to, following the server's redirects, and reads the XML answer.
 */
public class FishEyeRestApiManagerImpl
{
    /** Most redirects followed for one request. */
    private static final int MAX_REDIRECTS = 5;

    private final ApplicationLinkService applicationLinkService;
    private final ApplicationLinkIdMapper applicationLinkIdMapper;

    public FishEyeRestApiManagerImpl(ApplicationLinkService applicationLinkService, ApplicationLinkIdMapper applicationLinkIdMapper)
    {
        this.applicationLinkService = applicationLinkService;
        this.applicationLinkIdMapper = applicationLinkIdMapper;
    }

    /**
     * @param relativeUrl relative to the link's RPC URL
     * @throws IOException if the instance has no link, or the server answers no 2xx status (after
     *         redirects) or no XML
     */
    public Document callFisheye(FishEyeInstance instance, String relativeUrl) throws IOException
    {
        final ApplicationId applicationId = applicationLinkIdMapper.fromInstanceId(instance.getId());
        final ApplicationLink link;
        try
        {
            link = applicationId == null ? null : applicationLinkService.getApplicationLink(applicationId);
        }
        catch (TypeNotInstalledException e)
        {
            throw new IOException("No application link for " + instance, e);
        }
        if (link == null)
        {
            throw new IOException("No application link for " + instance);
        }
        final AtomicReference<String> url = new AtomicReference<String>(relativeUrl);
        final ArrayDeque<String> visited = new ArrayDeque<String>();
        try
        {
            Document document = null;
            while (document == null)
            {
                document = link.createAuthenticatedRequestFactory().createRequest(Request.MethodType.GET, url.get())
                        .executeAndReturn(new FishEyeResponseHandler(StandardCharsets.UTF_8, url, visited));
            }
            return document;
        }
        catch (CredentialsRequiredException e)
        {
            throw new IOException("Credentials required for " + instance, e);
        }
        catch (ResponseException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Reads a successful answer as XML, without loading external entities or DTDs. On a redirect
     * it sets the URL to the new location and returns null, so that the request is sent again.
     */
    public class FishEyeResponseHandler implements ReturningResponseHandler<Response, Document>
    {
        private final Charset charset;
        private final AtomicReference<String> url;
        private final ArrayDeque<String> visited;

        /**
         * @param url the URL requested; set to the new location on a redirect
         * @param visited the URLs requested before, to stop redirect loops
         */
        public FishEyeResponseHandler(Charset charset, AtomicReference<String> url, ArrayDeque<String> visited)
        {
            this.charset = charset;
            this.url = url;
            this.visited = visited;
        }

        public Document handle(Response response) throws ResponseException
        {
            final int status = response.getStatusCode();
            if (status >= 300 && status < 400 && response.getHeader("Location") != null)
            {
                visited.push(url.get());
                final String location = response.getHeader("Location");
                if (visited.size() > MAX_REDIRECTS || visited.contains(location))
                {
                    throw new ResponseException("Too many redirects from " + visited.peekLast());
                }
                url.set(location);
                return null;
            }
            if (!response.isSuccessful())
            {
                throw new ResponseException("FishEye answered " + status + " to " + url.get());
            }
            try
            {
                return XmlUtil.newSafeReader().read(new InputStreamReader(response.getResponseBodyAsStream(), charset));
            }
            catch (DocumentException e)
            {
                throw new ResponseException("Unreadable answer to " + url.get() + ": " + e.getMessage(), e);
            }
        }
    }
}
