package com.atlassian.jirafisheyeplugin.upgrade.ual.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Brings a server URL to one form, so that two spellings of the same server compare equal:
 * scheme, host, an explicit port and the path without trailing slashes.
 */
public class CanonicalizeHelper
{
    public String canonicalize(String url) throws URISyntaxException
    {
        final URI uri = new URI(url);
        final String scheme = uri.getScheme();
        final int defaultPort;
        if ("http".equalsIgnoreCase(scheme))
        {
            defaultPort = 80;
        }
        else if ("https".equalsIgnoreCase(scheme))
        {
            defaultPort = 443;
        }
        else
        {
            throw new URISyntaxException(url, "Only http and https URLs are supported");
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        while (path.endsWith("/"))
        {
            path = path.substring(0, path.length() - 1);
        }
        return scheme + "://" + uri.getHost() + ":" + (uri.getPort() < 0 ? defaultPort : uri.getPort()) + path;
    }
}
