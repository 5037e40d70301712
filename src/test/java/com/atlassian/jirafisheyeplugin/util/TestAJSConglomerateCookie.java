/*
 * Checks that AJSConglomerateCookie exposes a cookie's value as a read-only map of keys to values.
 * A mocked servlet Cookie supplies the raw value through expectCookieValue before each cookie
 * object is built. The tests cover no cookie, an empty value, a single "key=value" pair and
 * several pairs joined by '|'. Every case also tries a put and expects
 * UnsupportedOperationException. tearDown clears both fields so no state carries from one test to
 * the next.
 */
package com.atlassian.jirafisheyeplugin.util;

import javax.servlet.http.Cookie;

import junit.framework.TestCase;

import org.mockito.Mock;
import org.mockito.Mockito;

/**
 * Test case for {@link AJSConglomerateCookie}
 */
public class TestAJSConglomerateCookie extends TestCase
{
    /**
     * setUp assigns this field by calling Mockito.mock directly, so each test starts with a fresh,
     * unstubbed mock.
     */
    @Mock
    private Cookie cookie;

    /** Class under test */
    private AJSConglomerateCookie ajsCookie;

    @Override
    protected void setUp() throws Exception
    {
        cookie = Mockito.mock(Cookie.class);
    }

    @Override
    protected void tearDown() throws Exception
    {
        cookie = null;
        ajsCookie = null;
    }

    public void testNoCookie()
    {
        // The no-argument constructor needs no Cookie and must still yield an empty map that
        // refuses writes.
        final AJSConglomerateCookie ajsCookie = new AJSConglomerateCookie();

        assertTrue(ajsCookie.isEmpty());
        try
        {
            ajsCookie.put("arg", "barg");
            fail("Cookie map should be immutable");
        }
        catch (final UnsupportedOperationException uoe)
        {
            // map should be immutable
        }
    }

    public void testEmptyCookie()
    {
        // Even an empty string value must give an empty map, not a single entry with a blank key.
        expectCookieValue("");

        ajsCookie = new AJSConglomerateCookie(cookie);

        assertTrue(ajsCookie.isEmpty());
        try
        {
            ajsCookie.put("arg", "barg");
            fail("Cookie map should be immutable");
        }
        catch (final UnsupportedOperationException uoe)
        {
            // map should be immutable
        }
    }

    public void testSingleKvp()
    {
        // One pair is split at '=' into a key and a value, giving exactly one entry.
        expectCookieValue("my-cookie=not-your-cookie");

        ajsCookie = new AJSConglomerateCookie(cookie);

        assertEquals(1, ajsCookie.size());
        try
        {
            ajsCookie.put("arg", "barg");
            fail("Cookie map should be immutable");
        }
        catch (final UnsupportedOperationException uoe)
        {
            // map should be immutable
        }
        assertEquals("not-your-cookie", ajsCookie.get("my-cookie"));
    }

    public void testMultiKvp()
    {
        // The '|' separator splits this into three pairs. The third pair, with the digit-only key
        // "1", shows that keys need not be alphabetic.
        expectCookieValue("my-cookie=not-your-cookie|abc=def|1=2");
        ajsCookie = new AJSConglomerateCookie(cookie);

        assertEquals(3, ajsCookie.size());
        try
        {
            ajsCookie.put("arg", "barg");
            fail("Cookie map should be immutable");
        }
        catch (final UnsupportedOperationException uoe)
        {
            // map should be immutable
        }
        assertEquals("not-your-cookie", ajsCookie.get("my-cookie"));
        assertEquals("def", ajsCookie.get("abc"));
        assertEquals("2", ajsCookie.get("1"));
    }

    /**
     * Every test calls this before constructing AJSConglomerateCookie, so the stubbed value is
     * already in place when the cookie object is built.
     */
    private void expectCookieValue(final String value)
    {
        Mockito.when(cookie.getValue()).thenReturn(value);
    }
}
