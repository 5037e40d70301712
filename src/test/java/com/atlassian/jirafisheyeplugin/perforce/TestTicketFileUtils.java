/*
 * Tests that a Perforce ticket password is looked up by user and server port, without reading a
 * real file. Each test replaces the static TicketFileUtils.resolver with an anonymous subclass
 * whose resolveTicketStreamReader returns canned "host:port=user:ticket" lines. The tests pass
 * null as the ticket file, which these overrides ignore. tearDown puts back a fresh default
 * resolver, so a test's canned lines cannot leak into later tests through the shared static.
 */
package com.atlassian.jirafisheyeplugin.perforce;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.jira.InfrastructureException;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;

public class TestTicketFileUtils extends AbstractFishEyePluginTest
{

    @Override
    protected void tearDown() throws Exception
    {
        // Restoring the default here matters because the field is static: without it, the last
        // test's anonymous resolver would serve its canned tickets to every later test in the run.
        TicketFileUtils.resolver = new TicketFileUtils.TicketFileResolver();
    }

    public void testRetrievePasswordFromTicketFileMatchingPortAndUser() throws IOException
    {
        // The user "tim" appears under three different ports, so each expected ticket proves that
        // the port takes part in the match and not only the user.
        final Collection tickets = EasyList.build("localhost:1666=test:3044EB236713EC7C78FC8036F",
                "localhost:1666=tim:309214810481208401ABABABABA98321",
                "longneck:1666=tim:309C0034C1686E98ED13BB922AA1A071",
                "longneck:1666=jim:34985798234758934739812348942143293148",
                "p4depot.example:1666=tim:F11499BCAF41AF4980D953E8513605FF");

        TicketFileUtils.resolver = new TicketFileUtils.TicketFileResolver()
        {
            protected BufferedReader resolveTicketStreamReader(String ticketFile)
            {
                // A new iterator is built on every call. Each of the five lookups below therefore
                // reads the whole list from the first line, and is not left with whatever an
                // earlier lookup did not consume.
                return toBufferedReader(tickets);
            }
        };

        assertEquals("309214810481208401ABABABABA98321", TicketFileUtils.retrievePasswordFromTicketfile(null, "tim", "localhost:1666"));
        assertEquals("309C0034C1686E98ED13BB922AA1A071", TicketFileUtils.retrievePasswordFromTicketfile(null, "tim", "longneck:1666"));
        assertEquals("F11499BCAF41AF4980D953E8513605FF", TicketFileUtils.retrievePasswordFromTicketfile(null, "tim", "p4depot.example:1666"));
        assertEquals("34985798234758934739812348942143293148", TicketFileUtils.retrievePasswordFromTicketfile(null, "jim", "longneck:1666"));
        assertEquals("3044EB236713EC7C78FC8036F", TicketFileUtils.retrievePasswordFromTicketfile(null, "test", "localhost:1666"));
    }

    public void testRetrievePasswordFromTicketFileMatchingUserButNoMatchingPort() throws IOException
    {
        // No entry uses localhost:1666, so every lookup below has to fall back to a match on user
        // alone. "test" appears twice, as 1012345 and then 2023456.
        final Collection tickets = EasyList.build("longneck:1666=test:1012345",
                "p4depot.example:1666=gary:30333370FB26AC38B4CF31238782732",
                "longneck:1666=tim:309C0034C1686E98ED13BB922AA1A071",
                "longneck:1666=jim:34985798234758934739812348942143293148",
                "p4depot.example:1666=tim:F11499BCAF41AF4980D953E8513605FF",
                "longneck:1666=test:2023456");

        TicketFileUtils.resolver = new TicketFileUtils.TicketFileResolver()
        {
            protected BufferedReader resolveTicketStreamReader(String ticketFile)
            {
                return toBufferedReader(tickets);
            }
        };

        assertEquals("309C0034C1686E98ED13BB922AA1A071", TicketFileUtils.retrievePasswordFromTicketfile(null, "tim", "localhost:1666"));
        assertEquals("34985798234758934739812348942143293148", TicketFileUtils.retrievePasswordFromTicketfile(null, "jim", "localhost:1666"));
        // Expecting 1012345 rather than 2023456 fixes the fallback to the first matching user in
        // file order.
        assertEquals("1012345", TicketFileUtils.retrievePasswordFromTicketfile(null, "test", "localhost:1666"));
    }

    public void testRetrievePasswordFromTicketFileNoMatchingUser()
    {
        final Collection tickets = EasyList.build("longneck:1666=test:1012345",
                "p4depot.example:1666=gary:30333370FB26AC38B4CF31238782732",
                "longneck:1666=tim:309C0034C1686E98ED13BB922AA1A071",
                "longneck:1666=jim:34985798234758934739812348942143293148",
                "p4depot.example:1666=tim:F11499BCAF41AF4980D953E8513605FF",
                "longneck:1666=test:2023456");

        TicketFileUtils.resolver = new TicketFileUtils.TicketFileResolver()
        {
            protected BufferedReader resolveTicketStreamReader(String ticketFile)
            {
                return toBufferedReader(tickets);
            }
        };

        try
        {
            // "timothy" begins with the listed user "tim", and "higary" below ends with "gary".
            // Both must still fail, so a user matches only on the whole name, not on part of it.
            TicketFileUtils.retrievePasswordFromTicketfile(null, "timothy", "longneck:1666");
            fail();
        } catch (Exception e)
        {
            // Checking the type inside the catch keeps fail()'s AssertionError from counting as a
            // pass: it is caught here too, but it is not an InfrastructureException.
            assertTrue(e instanceof InfrastructureException);
        }

        try
        {
            TicketFileUtils.retrievePasswordFromTicketfile(null, "higary", "longneck:1666");
            fail();
        } catch (Exception e)
        {
            assertTrue(e instanceof InfrastructureException);
        }
    }

    /**
     * Builds a reader over the empty string and overrides readLine to hand out the collection's
     * items in order, then null once they run out, as at the end of a stream. close is a no-op, so
     * closing the reader has no effect on the iterator.
     */
    private BufferedReader toBufferedReader(Collection tickets)
    {
        final Iterator tickerator = tickets.iterator();
        return new BufferedReader(new StringReader(""))
        {
            public String readLine() throws IOException
            {
                return tickerator.hasNext() ? (String) tickerator.next() : null;
            }

            public void close() throws IOException
            {
            }
        };
    }
}
