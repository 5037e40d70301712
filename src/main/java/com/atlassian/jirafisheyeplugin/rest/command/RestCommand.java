package com.atlassian.jirafisheyeplugin.rest.command;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to a FishEye/Crucible server: a path below the server's URL and its query
 * parameters.
 */
public class RestCommand
{
    private final String path;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    /**
     * @param path relative to the server's URL, without a leading slash
     */
    public RestCommand(String path)
    {
        this.path = path;
    }

    public RestCommand addParameter(String name, String value)
    {
        parameters.put(name, value);
        return this;
    }

    public String getPath()
    {
        return path;
    }

    /**
     * @return the path and its encoded query, relative to the server's URL
     */
    public String getRelativeUrl()
    {
        final StringBuilder url = new StringBuilder(path);
        char separator = '?';
        for (Map.Entry<String, String> parameter : parameters.entrySet())
        {
            url.append(separator).append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    private static String encode(String value)
    {
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return getRelativeUrl();
    }
}
