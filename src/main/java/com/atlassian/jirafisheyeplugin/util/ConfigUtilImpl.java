/*
 * Each setting lives in its own volatile field, so a reload on one thread is seen by readers on
 * others field by field; a reload replaces the fields one after another, not together. Integer
 * settings are read as longs, checked against fixed defaults and caps, and booleans default to
 * true when unset. The two URL methods use no stored settings.
 */
package com.atlassian.jirafisheyeplugin.util;

import com.atlassian.event.api.EventListener;
import com.atlassian.jira.event.ClearCacheEvent;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyePropertyKeys;

/**
 * Reads the global settings from the plug-in's properties once, validates them, and serves them
 * until {@link #reloadProperties()} (on a clear-cache event, or after an administrator saved
 * them).
 */
public class ConfigUtilImpl implements ConfigUtil, FishEyeConfig
{
    /**
     * Each setting has a default, used when the stored number is missing or negative, and a cap
     * that clamps larger stored numbers.
     */
    static final int DEFAULT_MAX_ISSUE_CHANGESETS = 10;
    static final int MAX_ISSUE_CHANGESETS = 100;
    static final int DEFAULT_MAX_PROJECT_CHANGESETS = 20;
    static final int MAX_PROJECT_CHANGESETS = 200;
    static final int DEFAULT_MAX_DAYS_PREVIOUS = 30;
    static final int MAX_DAYS_PREVIOUS = 365;
    static final int DEFAULT_MAX_CRUCIBLE_SEARCH_DAYS = 30;
    static final int MAX_CRUCIBLE_SEARCH_DAYS = 365;

    private final FishEyeProperties properties;

    private volatile int maxIssueChangeSets;
    private volatile int maxProjectChangesets;
    private volatile int maxDaysPrevious;
    private volatile int maxCruDaysSearch;
    private volatile boolean wikiRenderingEnabled;
    private volatile boolean textCruSearch;
    private volatile boolean changesetCruSearch;
    private volatile boolean searchForMovedIssues;

    public ConfigUtilImpl(FishEyeProperties properties)
    {
        this.properties = properties;
        // Loading in the constructor means every getter returns a checked value as soon as the
        // object exists.
        reloadProperties();
    }

    public void reloadProperties()
    {
        maxIssueChangeSets = retrieveValidatedInt(FishEyePropertyKeys.DISPLAY_ISSUE_MAX_CHANGESETS, MAX_ISSUE_CHANGESETS,
                DEFAULT_MAX_ISSUE_CHANGESETS);
        maxProjectChangesets = retrieveValidatedInt(FishEyePropertyKeys.DISPLAY_PROJECT_MAX_CHANGESETS, MAX_PROJECT_CHANGESETS,
                DEFAULT_MAX_PROJECT_CHANGESETS);
        maxDaysPrevious = retrieveValidatedInt(FishEyePropertyKeys.DISPLAY_PROJECT_MAX_DAYS, MAX_DAYS_PREVIOUS,
                DEFAULT_MAX_DAYS_PREVIOUS);
        maxCruDaysSearch = retrieveValidatedInt(FishEyePropertyKeys.CRUCIBLE_SEARCH_MAX_DAYS, MAX_CRUCIBLE_SEARCH_DAYS,
                DEFAULT_MAX_CRUCIBLE_SEARCH_DAYS);
        wikiRenderingEnabled = retrieveBoolean(FishEyePropertyKeys.WIKI_RENDERING_ENABLED, true);
        textCruSearch = retrieveBoolean(FishEyePropertyKeys.CRUCIBLE_TEXT_SEARCH, true);
        changesetCruSearch = retrieveBoolean(FishEyePropertyKeys.CRUCIBLE_CHANGESET_SEARCH, true);
        searchForMovedIssues = retrieveBoolean(FishEyePropertyKeys.SEARCH_MOVED_ISSUES, true);
    }

    @EventListener
    public void onClearCache(ClearCacheEvent event)
    {
        reloadProperties();
    }

    /**
     * @return the stored number, at most {@code max}; {@code defaultValue} if none or a negative
     *         one is stored
     */
    public int retrieveValidatedInt(String key, int max, int defaultValue)
    {
        // For example, for the project changeset setting, a stored 500 gives 200, while a stored
        // -1 or no value gives 20.
        final Long value = properties.getLong(key);
        if (value == null || value < 0)
        {
            return defaultValue;
        }
        // Clamping happens before intValue, and max is an int, so a long too large for an int is
        // never narrowed.
        return value > max ? max : value.intValue();
    }

    /** @return the stored number; {@code defaultValue} if none or a negative one is stored */
    public int retrieveValidatedInt(String key, int defaultValue)
    {
        // Integer.MAX_VALUE as the cap means only negatives are rejected, and a stored 5000000000
        // becomes Integer.MAX_VALUE.
        return retrieveValidatedInt(key, Integer.MAX_VALUE, defaultValue);
    }

    /** Reads the text, so that a missing setting is told from a false one by every implementation. */
    private boolean retrieveBoolean(String key, boolean defaultValue)
    {
        final String value = properties.getString(key);
        if (value == null || value.trim().isEmpty())
        {
            return defaultValue;
        }
        // For example, " TRUE " and "1" give true, while "yes" or "0" give false.
        return "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim());
    }

    public String resolveUrl(String url)
    {
        if (url == null || url.trim().isEmpty())
        {
            return null;
        }
        final String trimmed = url.trim();
        return trimmed.endsWith("/") ? trimmed : trimmed + "/";
    }

    public String resolveRpcUrl(String rpcUrl, String displayUrl)
    {
        // A blank RPC URL falls back to the display URL. If both are blank, the result is null.
        return rpcUrl == null || rpcUrl.trim().isEmpty() ? resolveUrl(displayUrl) : resolveUrl(rpcUrl);
    }

    public int getMaxIssueChangeSets()
    {
        return maxIssueChangeSets;
    }

    public int getMaxProjectChangesets()
    {
        return maxProjectChangesets;
    }

    public int getMaxDaysPrevious()
    {
        return maxDaysPrevious;
    }

    public int getMaxCruDaysSearch()
    {
        return maxCruDaysSearch;
    }

    public boolean isWikiRenderingEnabled()
    {
        return wikiRenderingEnabled;
    }

    public boolean isTextCruSearch()
    {
        return textCruSearch;
    }

    public boolean isChangesetCruSearch()
    {
        return changesetCruSearch;
    }

    public boolean isSearchForMovedIssues()
    {
        return searchForMovedIssues;
    }
}
