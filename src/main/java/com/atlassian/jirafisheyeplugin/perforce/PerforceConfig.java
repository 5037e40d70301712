package com.atlassian.jirafisheyeplugin.perforce;

import java.util.Map;

/**
 * A Perforce server the plug-in keeps jobs on, and how the p4 executable reaches it.
 */
public interface PerforceConfig
{
    /** {@link #getAuthMethod()}: neither password nor ticket file. */
    int AUTH_NONE = 0;
    /** {@link #getAuthMethod()}: a password. */
    int AUTH_PASSWORD = 1;
    /** {@link #getAuthMethod()}: a ticket file, with or without a password. */
    int AUTH_TICKETFILE = 2;

    /** @return the stored id, or null for a configuration not saved yet */
    Integer getId();

    /** @return the server's {@code host:port} */
    String getPort();

    String getExecutablePath();

    String getUser();

    String getPassword();

    String getClient();

    /** @return the server timeout in milliseconds, or null for none */
    Long getTimeout();

    String getCharset();

    String getTicketfile();

    String getLogLevel();

    String getSysDrive();

    String getSysRoot();

    /** @return the URL that shows a job, with {@code [JOBNAME]} where the job's name goes */
    String getUrlJobView();

    boolean isEnabled();

    /** @return whether the configuration can be used: enabled, and its executable passes the security check */
    boolean isValid();

    /** @return one of {@link #AUTH_NONE}, {@link #AUTH_PASSWORD} and {@link #AUTH_TICKETFILE} */
    int getAuthMethod();

    /** @return the environment the p4 executable is run with */
    Map<String, String> getEnvironment();

    /** @return the job field that each custom field's value is copied to, by custom field id */
    Map<Long, String> getCustomFieldMappings();
}
