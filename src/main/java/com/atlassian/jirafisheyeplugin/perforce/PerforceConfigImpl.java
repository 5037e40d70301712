/*
 * Holds one Perforce configuration's values as the store reads and writes them; the connection
 * details can change, and the rest is fixed at construction. The authentication method comes from
 * which of ticket file and password are non-blank, and the p4 environment from the non-blank
 * values. Validity needs both a non-blank executable path and a static security check on it: name
 * patterns, network-share policy and the host's protected directories.
 */
package com.atlassian.jirafisheyeplugin.perforce;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;

import org.apache.commons.lang3.StringUtils;

/**
 * A Perforce configuration as the store reads and writes it. It is checked only when asked
 * ({@link #isValid()}), so it can be built with any values.
 */
public class PerforceConfigImpl implements MutablePerforceConfig
{
    /**
     * Final, so saving a new configuration gives the id only to the copy that the store's refresh
     * reads back, not to this object.
     */
    private final Integer id;
    private final String port;
    private final String executablePath;
    /**
     * The fields from user to ticketfile can change through the MutablePerforceConfig setters;
     * changes stay in memory until the store saves the configuration.
     */
    private String user;
    private String password;
    private String client;
    private Long timeout;
    private String charset;
    private String ticketfile;
    private final String logLevel;
    private final String sysDrive;
    private final String sysRoot;
    private final String urlJobView;
    private final Map<Long, String> customFieldMappings;
    /**
     * These three collaborators are used only by the security check in isValid.
     */
    private final JiraHome jiraHome;
    private final PerforceProperties perforceProperties;
    private final AttachmentPathManager attachmentPathManager;

    public PerforceConfigImpl(Integer id, String port, String executablePath, String user, String password, String client,
            Long timeout, String charset, String ticketfile, String logLevel, String sysDrive, String sysRoot, String urlJobView,
            Map<Long, String> customFieldMappings, JiraHome jiraHome, PerforceProperties perforceProperties,
            AttachmentPathManager attachmentPathManager)
    {
        this.id = id;
        this.port = port;
        this.executablePath = executablePath;
        this.user = user;
        this.password = password;
        this.client = client;
        this.timeout = timeout;
        this.charset = charset;
        this.ticketfile = ticketfile;
        this.logLevel = logLevel;
        this.sysDrive = sysDrive;
        this.sysRoot = sysRoot;
        this.urlJobView = urlJobView;
        // Null becomes an empty map, so getCustomFieldMappings never returns null; a given map is
        // kept as passed.
        this.customFieldMappings = customFieldMappings == null ? Collections.<Long, String>emptyMap() : customFieldMappings;
        this.jiraHome = jiraHome;
        this.perforceProperties = perforceProperties;
        this.attachmentPathManager = attachmentPathManager;
    }

    /**
     * The security check on the p4 executable: its name must match one of the allowed patterns, it
     * may lie on a network share only where that is allowed, and its real path (after {@code ..}
     * and symbolic links) must not lie in the host's home, its directories or the attachments.
     */
    static boolean isValidPerforceExecutable(String path, PerforceProperties perforceProperties, JiraHome jiraHome,
            AttachmentPathManager attachmentPathManager)
    {
        boolean nameAllowed = false;
        for (Pattern pattern : perforceProperties.getExecutableNamePatterns())
        {
            // matches() tests the whole path string, not just the file name, so an allowed pattern
            // must also cover the directory part; one matching pattern is enough.
            nameAllowed = nameAllowed || pattern.matcher(path).matches();
        }
        final boolean networkShareAllowed = perforceProperties.isNetworkShareAllowed();
        final String attachmentPath = attachmentPathManager.getAttachmentPath();
        // The attachment entry is null when the host gives no attachment path; Arrays.asList
        // accepts it and the loop below skips nulls.
        final List<File> protectedDirectories = Arrays.asList(jiraHome.getHome(), jiraHome.getCachesDirectory(),
                jiraHome.getDataDirectory(), jiraHome.getExportDirectory(), jiraHome.getLogDirectory(),
                jiraHome.getPluginsDirectory(), attachmentPath == null ? null : new File(attachmentPath));
        // These checks run before any file-system access, so a rejected name is never resolved. A
        // path beginning with two backslashes or two forward slashes, as in //server/p4, counts as
        // a network share.
        if (!nameAllowed || (!networkShareAllowed && (path.startsWith("\\\\") || path.startsWith("//"))))
        {
            return false;
        }
        try
        {
            // Resolves .. and symbolic links, so a path like /opt/tools/../jira-home/bin/p4 is
            // compared as /jira-home/bin/p4 and caught if that directory is protected.
            final Path executable = new File(path).getCanonicalFile().toPath();
            for (File directory : protectedDirectories)
            {
                // Path.startsWith compares whole components, so /data/home2/p4 is not inside
                // /data/home. Each directory is also made canonical, so a home reached through a
                // symbolic link still matches.
                if (directory != null && executable.startsWith(directory.getCanonicalFile().toPath()))
                {
                    return false;
                }
            }
            return true;
        }
        catch (IOException e)
        {
            // A path that cannot be resolved counts as invalid.
            return false;
        }
    }

    public Integer getId()
    {
        return id;
    }

    public String getPort()
    {
        return port;
    }

    public String getExecutablePath()
    {
        return executablePath;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getClient()
    {
        return client;
    }

    public void setClient(String client)
    {
        this.client = client;
    }

    public Long getTimeout()
    {
        return timeout;
    }

    public void setTimeout(Long timeout)
    {
        this.timeout = timeout;
    }

    public String getCharset()
    {
        return charset;
    }

    public void setCharset(String charset)
    {
        this.charset = charset;
    }

    public String getTicketfile()
    {
        return ticketfile;
    }

    public void setTicketfile(String ticketfile)
    {
        this.ticketfile = ticketfile;
    }

    public String getLogLevel()
    {
        return logLevel;
    }

    public String getSysDrive()
    {
        return sysDrive;
    }

    public String getSysRoot()
    {
        return sysRoot;
    }

    public String getUrlJobView()
    {
        return urlJobView;
    }

    /** @return whether an executable is set */
    public boolean isEnabled()
    {
        // Null, empty and all-whitespace paths all mean disabled.
        return StringUtils.isNotBlank(executablePath);
    }

    public boolean isValid()
    {
        // The isEnabled test comes first and short-circuits, so the security check never sees a
        // blank path. The check runs on every call, so it sees the current file system and
        // properties.
        return isEnabled() && isValidPerforceExecutable(executablePath, perforceProperties, jiraHome, attachmentPathManager);
    }

    public int getAuthMethod()
    {
        // The ticket file wins whenever it is set: ticket file plus password gives
        // AUTH_TICKETFILE.
        if (StringUtils.isNotBlank(ticketfile))
        {
            return AUTH_TICKETFILE;
        }
        return StringUtils.isNotBlank(password) ? AUTH_PASSWORD : AUTH_NONE;
    }

    /** @return the p4 variables of the set values: server, user, client, charset, ticket file or password, system drive and root */
    public Map<String, String> getEnvironment()
    {
        // LinkedHashMap keeps the variables in the order they are added here.
        final Map<String, String> environment = new LinkedHashMap<String, String>();
        putIfSet(environment, "P4PORT", port);
        putIfSet(environment, "P4USER", user);
        putIfSet(environment, "P4CLIENT", client);
        putIfSet(environment, "P4CHARSET", charset);
        putIfSet(environment, "P4TICKETS", ticketfile);
        // With a ticket file set, the method is AUTH_TICKETFILE, so P4PASSWD is left out and only
        // P4TICKETS is passed, even when a password is stored.
        putIfSet(environment, "P4PASSWD", getAuthMethod() == AUTH_PASSWORD ? password : null);
        putIfSet(environment, "SYSTEMDRIVE", sysDrive);
        putIfSet(environment, "SYSTEMROOT", sysRoot);
        return environment;
    }

    private static void putIfSet(Map<String, String> environment, String name, String value)
    {
        // Blank values are skipped, so an unset variable is absent rather than present with an
        // empty value.
        if (StringUtils.isNotBlank(value))
        {
            environment.put(name, value);
        }
    }

    public Map<Long, String> getCustomFieldMappings()
    {
        return customFieldMappings;
    }

    @Override
    public String toString()
    {
        // Shows only the id, port and executable path.
        return "Perforce configuration " + id + " (" + port + ", " + executablePath + ")";
    }
}
