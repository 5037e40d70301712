/*
 * Supplies one shared configuration that answers every value with null, false, AUTH_NONE or an
 * empty map. A project can therefore be marked as kept out of Perforce and still get a non-null
 * configuration, one whose isValid() is false. The store hands this out for the id -1 and for the
 * projects in its null list.
 */
package com.atlassian.jirafisheyeplugin.perforce;

import java.util.Collections;
import java.util.Map;

/**
 * The configuration of projects that are kept out of Perforce: it is never valid.
 */
public final class NullPerforceConfig implements PerforceConfig
{
    /** The id that stands for this configuration; no stored configuration has it. */
    public static final Integer ID = -1;

    /**
     * The only instance, since the constructor is private; the store recognises it by comparing ID
     * rather than by identity.
     */
    public static final NullPerforceConfig INSTANCE = new NullPerforceConfig();

    private NullPerforceConfig()
    {
    }

    public Integer getId()
    {
        return ID;
    }

    public String getPort()
    {
        return null;
    }

    public String getExecutablePath()
    {
        return null;
    }

    public String getUser()
    {
        return null;
    }

    public String getPassword()
    {
        return null;
    }

    public String getClient()
    {
        return null;
    }

    public Long getTimeout()
    {
        return null;
    }

    public String getCharset()
    {
        return null;
    }

    public String getTicketfile()
    {
        return null;
    }

    public String getLogLevel()
    {
        return null;
    }

    public String getSysDrive()
    {
        return null;
    }

    public String getSysRoot()
    {
        return null;
    }

    public String getUrlJobView()
    {
        return null;
    }

    public boolean isEnabled()
    {
        return false;
    }

    /**
     * Always false, so the manager's job operations refuse projects on this configuration, and
     * isValidConfig reports false for them.
     */
    public boolean isValid()
    {
        return false;
    }

    public int getAuthMethod()
    {
        return AUTH_NONE;
    }

    public Map<String, String> getEnvironment()
    {
        // Empty maps rather than null, so callers can iterate the environment and mappings without
        // a null check.
        return Collections.emptyMap();
    }

    public Map<Long, String> getCustomFieldMappings()
    {
        return Collections.emptyMap();
    }
}
