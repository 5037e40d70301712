/*
 * Loads perforce.properties from the class path again on each call, so each getter sees the file
 * as it is at that moment. A missing resource acts as an empty file, which means no whitelisted
 * names and no network shares. The whitelist is read as a comma-separated list, and each name on
 * it becomes a pattern that matches a path ending in a separator followed by exactly that name. A
 * read error is rethrown as InfrastructureException.
 */
package com.atlassian.jirafisheyeplugin.perforce;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import com.atlassian.jira.InfrastructureException;

/**
 * Reads the Perforce settings from the plug-in's perforce.properties.
 */
public class PerforcePropertiesImpl implements PerforceProperties
{
    static final String RESOURCE = "perforce.properties";
    static final String ALLOWED_PATTERN_KEY = "p4.executable.allowed.pattern";
    static final String NETWORK_SHARE_KEY = "p4.executable.networkshare.allowed";

    public Collection<String> getWhitelist()
    {
        final List<String> names = new ArrayList<String>();
        // The trim test drops blank entries: " p4, ,p4.exe" gives [p4, p4.exe].
        for (String name : loadProperties().getProperty(ALLOWED_PATTERN_KEY, "").split(","))
        {
            if (name.trim().length() > 0)
            {
                names.add(name.trim());
            }
        }
        return names;
    }

    public Collection<Pattern> getExecutableNamePatterns()
    {
        final String separator = Pattern.quote(System.getProperty("file.separator", "/"));
        final List<Pattern> patterns = new ArrayList<Pattern>();
        for (String name : getWhitelist())
        {
            // Both parts are quoted, so with "/" as the separator the name p4 matches
            // "/usr/bin/p4" but not "/usr/bin/xp4" or a bare "p4".
            patterns.add(Pattern.compile("^.*" + separator + Pattern.quote(name) + "$"));
        }
        return patterns;
    }

    public boolean isNetworkShareAllowed()
    {
        // Only "true", in any case, gives true; a missing key or any other text gives false.
        return Boolean.parseBoolean(loadProperties().getProperty(NETWORK_SHARE_KEY, "false").trim());
    }

    /**
     * Can be overridden to supply the file; a null result is read as an empty set of properties.
     */
    protected InputStream getResourceStream()
    {
        return PerforcePropertiesImpl.class.getClassLoader().getResourceAsStream(RESOURCE);
    }

    private Properties loadProperties()
    {
        final Properties properties = new Properties();
        try (InputStream in = getResourceStream())
        {
            if (in != null)
            {
                properties.load(in);
            }
        }
        catch (IOException e)
        {
            throw new InfrastructureException("Could not read " + RESOURCE, e);
        }
        return properties;
    }
}
