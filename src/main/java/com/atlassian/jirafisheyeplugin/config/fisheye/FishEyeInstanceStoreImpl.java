/*
 * Turns FishEye/Crucible application links into instance objects and writes instance settings back
 * onto them. Each read asks ApplicationLinkService for the link and builds a new instance with
 * toInstance, which resolves the URLs through ConfigUtil and parses the link's text properties
 * with lenient helpers. Nothing is cached, so every call sees the link's current properties.
 * storeFishEyeInstance writes the settings as text in the same forms that getProperty, getInt and
 * getCharset read back. getFishEyeInstanceByUrl compares the URLs of every link on each call.
 */
package com.atlassian.jirafisheyeplugin.config.fisheye;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstanceImpl;
import com.atlassian.jirafisheyeplugin.util.ConfigUtil;

/**
 * Reads an instance from its application link: name and URLs from the link, the rest from the
 * link's properties (see {@link FishEyePropertyKeys}); a missing property gives the default
 * (timeouts 0, UTF-8, no Crucible, not refreshed).
 */
public class FishEyeInstanceStoreImpl implements FishEyeInstanceStore
{
    /** The stored values of {@link FishEyePropertyKeys#CRUCIBLE_ENABLED}. */
    public enum CrucibleEnabledState
    {
        ENABLED, DISABLED
    }

    /**
     * Used when the charset property is absent, blank after trimming, or names a charset the JVM
     * rejects.
     */
    private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private final ApplicationLinkService applicationLinkService;
    private final ConfigUtil configUtil;

    /**
     * @param refreshManager not used: instances are read from their links each time
     */
    public FishEyeInstanceStoreImpl(ApplicationLinkService applicationLinkService, ConfigUtil configUtil,
            RefreshManager refreshManager)
    {
        this.applicationLinkService = applicationLinkService;
        this.configUtil = configUtil;
    }

    public FishEyeInstance getFishEyeInstance(ApplicationId applicationId)
    {
        final ApplicationLink link = getApplicationLink(applicationId);
        // getApplicationLink returns null for a null id and for an uninstalled type, so both cases
        // give null here as well.
        return link == null ? null : toInstance(link);
    }

    public FishEyeInstance getDefaultFishEyeInstance()
    {
        final ApplicationLink link = applicationLinkService.getPrimaryApplicationLink(FishEyeCrucibleApplicationType.class);
        return link == null ? null : toInstance(link);
    }

    public FishEyeInstance getFishEyeInstanceByUrl(String url)
    {
        if (url == null)
        {
            return null;
        }
        final String wanted = withoutTrailingSlashes(url);
        // When two instances share a URL, the first link in the service's order wins. A null URL
        // on a link gives null, and wanted.equals(null) is false, so that link never matches.
        for (FishEyeInstance instance : getAllFishEyeInstances())
        {
            if (wanted.equals(withoutTrailingSlashes(instance.getUrl())) || wanted.equals(withoutTrailingSlashes(instance.getApiUrl())))
            {
                return instance;
            }
        }
        return null;
    }

    public List<FishEyeInstance> getAllFishEyeInstances()
    {
        final List<FishEyeInstance> instances = new ArrayList<FishEyeInstance>();
        final Iterable<ApplicationLink> links = applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class);
        if (links != null)
        {
            for (ApplicationLink link : links)
            {
                instances.add(toInstance(link));
            }
        }
        return instances;
    }

    public void storeFishEyeInstance(FishEyeInstance instance)
    {
        final ApplicationLink link = getApplicationLink(instance.getApplicationId());
        // Writing to a link that cannot be found throws instead of returning quietly, so the
        // settings are not silently lost.
        if (link == null)
        {
            throw new IllegalArgumentException("No application link for FishEye instance " + instance.getName() + " ("
                    + instance.getApplicationId() + ")");
        }
        // Timeouts are stored as decimal text. getInt reads them back and turns a negative value
        // or unparsable text into 0.
        link.putProperty(FishEyePropertyKeys.API_SOCKET_TIMEOUT, String.valueOf(instance.getSocketTimeout()));
        link.putProperty(FishEyePropertyKeys.API_CONNECTION_TIMEOUT, String.valueOf(instance.getConnectionTimeout()));
        // Stored as the enum's name, which toInstance compares exactly after trimming. A
        // lower-case "enabled" would therefore read as no Crucible.
        link.putProperty(FishEyePropertyKeys.CRUCIBLE_ENABLED,
                (instance.isCru() ? CrucibleEnabledState.ENABLED : CrucibleEnabledState.DISABLED).name());
        link.putProperty(FishEyePropertyKeys.CRUCIBLE_STANDALONE, String.valueOf(instance.isCruStandalone()));
        link.putProperty(FishEyePropertyKeys.REFRESHED, String.valueOf(instance.isHasBeenInitialised()));
        if (instance.getCharset() == null)
        {
            // Removing the property makes later reads fall back to UTF-8, so a stored instance
            // never reads back with a null charset.
            link.removeProperty(FishEyePropertyKeys.CHARSET);
        }
        else
        {
            link.putProperty(FishEyePropertyKeys.CHARSET, instance.getCharset().name());
        }
    }

    private ApplicationLink getApplicationLink(ApplicationId applicationId)
    {
        if (applicationId == null)
        {
            return null;
        }
        try
        {
            return applicationLinkService.getApplicationLink(applicationId);
        }
        catch (TypeNotInstalledException e)
        {
            // A link whose application type is not installed is treated like a missing link.
            return null;
        }
    }

    private FishEyeInstance toInstance(ApplicationLink link)
    {
        final String displayUrl = toString(link.getDisplayUrl());
        // Both URLs are resolved through ConfigUtil. resolveRpcUrl receives the raw display URL as
        // well as the link's RPC URL, which may be null.
        final String url = configUtil.resolveUrl(displayUrl);
        final String apiUrl = configUtil.resolveRpcUrl(toString(link.getRpcUrl()), displayUrl);
        // An absent property gives null, and ENABLED.name().equals(null) is false, so the instance
        // reads as having no Crucible.
        final boolean cru = CrucibleEnabledState.ENABLED.name().equals(getProperty(link, FishEyePropertyKeys.CRUCIBLE_ENABLED));
        // parseBoolean gives true only for "true" in any case; null or any other text gives false.
        final boolean cruStandalone = Boolean.parseBoolean(getProperty(link, FishEyePropertyKeys.CRUCIBLE_STANDALONE));
        final boolean refreshed = Boolean.parseBoolean(getProperty(link, FishEyePropertyKeys.REFRESHED));
        return new FishEyeInstanceImpl(link.getName(), cru, cruStandalone, url, apiUrl, getCharset(link),
                getInt(link, FishEyePropertyKeys.API_SOCKET_TIMEOUT), getInt(link, FishEyePropertyKeys.API_CONNECTION_TIMEOUT),
                link.getId(), refreshed);
    }

    private static String getProperty(ApplicationLink link, String key)
    {
        final Object value = link.getProperty(key);
        // Values are trimmed, so " 30000 " parses as 30000 and " ENABLED " still matches.
        return value == null ? null : value.toString().trim();
    }

    private static int getInt(ApplicationLink link, String key)
    {
        final String value = getProperty(link, key);
        try
        {
            // For example, "-5" gives 0 through Math.max. "abc" and "2147483648", which overflows
            // int, both reach the catch and give 0.
            return value == null ? 0 : Math.max(0, Integer.parseInt(value));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static Charset getCharset(ApplicationLink link)
    {
        final String name = getProperty(link, FishEyePropertyKeys.CHARSET);
        try
        {
            // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException.
            // Both extend IllegalArgumentException and are caught below.
            return name == null || name.isEmpty() ? DEFAULT_CHARSET : Charset.forName(name);
        }
        catch (IllegalArgumentException e)
        {
            return DEFAULT_CHARSET;
        }
    }

    private static String toString(URI uri)
    {
        return uri == null ? null : uri.toString();
    }

    private static String withoutTrailingSlashes(String url)
    {
        if (url == null)
        {
            return null;
        }
        String result = url.trim();
        // Strips every trailing slash, not just the last one.
        while (result.endsWith("/"))
        {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
