/*
 * Sends FishEye/Crucible commands as GET requests through an application link and passes the XML
 * answer, together with the instance's URL and Crucible flag, to the given parser. The repository
 * variant adds a "rep" parameter to the command and then calls the instance variant. The get
 * method finds the link by the instance's application id and applies the instance's connection and
 * socket timeouts. The read method then checks the status and parses the body in the instance's
 * charset. Any failure along the way reaches the caller as an IOException.
 */
package com.atlassian.jirafisheyeplugin.rest;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.rest.command.RestCommand;
import com.atlassian.jirafisheyeplugin.rest.response.FishEyeDocumentHolder;
import com.atlassian.jirafisheyeplugin.rest.response.ResponseParser;
import com.atlassian.jirafisheyeplugin.util.XmlUtil;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

/**
 * Sends GET requests through the instance's application link, with the instance's timeouts, and
 * reads the answer in the instance's charset.
 */
public class FishEyeRestApiManagerImpl implements FishEyeRestApiManager
{
    private final ApplicationLinkService applicationLinkService;

    public FishEyeRestApiManagerImpl(ApplicationLinkService applicationLinkService)
    {
        this.applicationLinkService = applicationLinkService;
    }

    public List callFisheye(FishEyeInstance instance, RestCommand command, ResponseParser parser) throws IOException
    {
        return parser.parse(new FishEyeDocumentHolder(get(instance, command.getRelativeUrl()), instance.getUrl(), instance.isCru()));
    }

    /**
     * addParameter changes the given command itself, so "rep" stays on it after this call; reusing
     * the command for another repository replaces the value, because parameters are keyed by name.
     */
    public List callFisheye(FishEyeRepository repository, RestCommand command, ResponseParser parser) throws IOException
    {
        return callFisheye(repository.getInstance(), command.addParameter("rep", repository.getName()), parser);
    }

    /**
     * @throws IOException if the link is gone or wants credentials, the server cannot be reached,
     *         or it answers no 2xx status or no XML
     */
    private Document get(FishEyeInstance instance, String relativeUrl) throws IOException
    {
        // The full URL is used only in error messages; the request itself is given just the
        // relative URL.
        final String url = instance.getApiUrl() + relativeUrl;
        final ApplicationLink link;
        try
        {
            link = applicationLinkService.getApplicationLink(instance.getApplicationId());
        }
        catch (TypeNotInstalledException e)
        {
            throw new IOException("No application link for " + url, e);
        }
        // A null link means no link has the instance's application id.
        if (link == null)
        {
            throw new IOException("No application link for " + url);
        }
        try
        {
            // executeAndReturn passes the response to read and returns its Document; a
            // ResponseException thrown by read is caught below.
            return link.createAuthenticatedRequestFactory().createRequest(Request.MethodType.GET, relativeUrl)
                    .setConnectionTimeout(instance.getConnectionTimeout()).setSoTimeout(instance.getSocketTimeout())
                    .executeAndReturn((Response response) -> read(response, instance.getCharset(), url));
        }
        catch (CredentialsRequiredException e)
        {
            throw new IOException("Credentials required for " + url, e);
        }
        catch (ResponseException e)
        {
            // Keeps the message, so the status line or parse error written by read reaches the
            // caller.
            throw new IOException(e.getMessage(), e);
        }
    }

    private static Document read(Response response, Charset charset, String url) throws ResponseException
    {
        // A 404, for example, becomes "FishEye/Crucible answered 404 Not Found to" followed by the
        // full URL.
        if (!response.isSuccessful())
        {
            throw new ResponseException("FishEye/Crucible answered " + response.getStatusCode() + " " + response.getStatusText() + " to "
                    + url);
        }
        try
        {
            // The body is decoded as characters in the instance's charset before the XML reader
            // sees it.
            return XmlUtil.newSafeReader().read(new InputStreamReader(response.getResponseBodyAsStream(), charset));
        }
        catch (DocumentException e)
        {
            throw new ResponseException("Unreadable answer to " + url + ": " + e.getMessage(), e);
        }
    }
}
