package com.atlassian.jirafisheyeplugin.perforce;

/**
 * A Perforce configuration that can be changed before it is saved again.
 */
public interface MutablePerforceConfig extends PerforceConfig
{
    void setUser(String user);

    void setPassword(String password);

    void setClient(String client);

    void setTimeout(Long timeout);

    void setCharset(String charset);

    void setTicketfile(String ticketfile);
}
