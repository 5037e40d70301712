package com.atlassian.jirafisheyeplugin.perforce;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import com.atlassian.jira.InfrastructureException;

/**
 * Reads a Perforce ticket file, whose lines read "host:port=user:ticket".
 */
public class TicketFileUtils
{
    static TicketFileResolver resolver = new TicketFileResolver();

    /**
     * @return the ticket of the user on the given server, else the user's first ticket on any
     * server
     * @throws InfrastructureException when the file holds no ticket of the user
     */
    public static String retrievePasswordFromTicketfile(String ticketFile, String user, String port) throws IOException
    {
        String anyPortTicket = null;
        final BufferedReader reader = resolver.resolveTicketStreamReader(ticketFile);
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                final int eq = line.indexOf('=');
                final int colon = line.indexOf(':', eq + 1);
                if (eq < 0 || colon < 0 || !user.equals(line.substring(eq + 1, colon)))
                {
                    continue;
                }
                final String ticket = line.substring(colon + 1).trim();
                if (port.equals(line.substring(0, eq)))
                {
                    return ticket;
                }
                if (anyPortTicket == null)
                {
                    anyPortTicket = ticket;
                }
            }
        }
        finally
        {
            reader.close();
        }
        if (anyPortTicket == null)
        {
            throw new InfrastructureException("No ticket for user " + user + " in " + ticketFile);
        }
        return anyPortTicket;
    }

    static class TicketFileResolver
    {
        protected BufferedReader resolveTicketStreamReader(String ticketFile) throws IOException
        {
            return new BufferedReader(new FileReader(ticketFile));
        }
    }
}
