/*
 * Pins down how CanonicalizeHelper.canonicalize normalises base URLs. Both schemes gain their
 * default port when none is given: 80 for http and 443 for https. An explicit port is kept as
 * written. One or two trailing slashes are dropped, while inner path segments stay. The cases
 * cover no path, one segment and two segments. A scheme other than http or https must raise
 * URISyntaxException.
 */
package com.atlassian.jirafisheyeplugin.upgrade.ual.util;

import java.net.URISyntaxException;

import junit.framework.TestCase;

public class CanonicalizeHelperTest extends TestCase {
    private CanonicalizeHelper canonicalizeHelper;

    @Override
    public void setUp() throws Exception {
        // A new helper per test; no state is shared between cases.
        canonicalizeHelper = new CanonicalizeHelper();
    }

    public void testUrlCanonicalizationWithTrailingSlash() throws Exception {
        assertEquals("http://example.com:80", canonicalizeHelper.canonicalize("http://example.com/"));
        assertEquals("http://example.com:80", canonicalizeHelper.canonicalize("http://example.com:80/"));
        assertEquals("http://example.com:8080", canonicalizeHelper.canonicalize("http://example.com:8080/"));

        // Same rule for https, with 443 as the filled-in port.
        assertEquals("https://example.com:443", canonicalizeHelper.canonicalize("https://example.com/"));
        assertEquals("https://example.com:443", canonicalizeHelper.canonicalize("https://example.com:443/"));

        // The trailing slash is removed only at the end; the path segment itself is kept after the
        // port.
        assertEquals("http://example.com:80/path1", canonicalizeHelper.canonicalize("http://example.com/path1/"));
        assertEquals("http://example.com:80/path1", canonicalizeHelper.canonicalize("http://example.com:80/path1/"));
        assertEquals("http://example.com:8080/path1", canonicalizeHelper.canonicalize("http://example.com:8080/path1/"));

        assertEquals("https://example.com:443/path1", canonicalizeHelper.canonicalize("https://example.com/path1/"));
        assertEquals("https://example.com:443/path1", canonicalizeHelper.canonicalize("https://example.com:443/path1/"));
    }

    /**
     * Two trailing slashes must collapse exactly as one does, giving the same results as the
     * single-slash test.
     */
    public void testUrlCanonicalizationWithDoubleTrailingSlash() throws Exception {
        assertEquals("http://example.com:80", canonicalizeHelper.canonicalize("http://example.com//"));
        assertEquals("http://example.com:80", canonicalizeHelper.canonicalize("http://example.com:80//"));
        assertEquals("http://example.com:8080", canonicalizeHelper.canonicalize("http://example.com:8080//"));

        assertEquals("https://example.com:443", canonicalizeHelper.canonicalize("https://example.com//"));
        assertEquals("https://example.com:443", canonicalizeHelper.canonicalize("https://example.com:443//"));

        assertEquals("http://example.com:80/path1", canonicalizeHelper.canonicalize("http://example.com/path1//"));
        assertEquals("http://example.com:80/path1", canonicalizeHelper.canonicalize("http://example.com:80/path1//"));
        assertEquals("http://example.com:8080/path1", canonicalizeHelper.canonicalize("http://example.com:8080/path1//"));

        assertEquals("https://example.com:443/path1", canonicalizeHelper.canonicalize("https://example.com/path1//"));
        assertEquals("https://example.com:443/path1", canonicalizeHelper.canonicalize("https://example.com:443/path1//"));
    }

    /**
     * Input without a trailing slash must come out with the same form as the slashed input.
     */
    public void testUrlCanonicalizationNoTrailingSlash() throws Exception {
        assertEquals("http://example.com:80", canonicalizeHelper.canonicalize("http://example.com"));
        assertEquals("http://example.com:80", canonicalizeHelper.canonicalize("http://example.com:80"));
        assertEquals("http://example.com:8080", canonicalizeHelper.canonicalize("http://example.com:8080"));

        // https without a path has only this portless case here.
        assertEquals("https://example.com:443", canonicalizeHelper.canonicalize("https://example.com"));

        assertEquals("http://example.com:80/path1", canonicalizeHelper.canonicalize("http://example.com/path1"));
        assertEquals("http://example.com:80/path1", canonicalizeHelper.canonicalize("http://example.com:80/path1"));
        assertEquals("http://example.com:8080/path1", canonicalizeHelper.canonicalize("http://example.com:8080/path1"));

        assertEquals("https://example.com:443/path1", canonicalizeHelper.canonicalize("https://example.com/path1"));
        assertEquals("https://example.com:443/path1", canonicalizeHelper.canonicalize("https://example.com:443/path1"));
    }

    /**
     * Multi-segment paths keep their inner slash: "/path1/path2" is unchanged apart from the
     * inserted port.
     */
    public void testUrlCanonicalizationNoTrailingSlashAndMorePaths() throws Exception {
        assertEquals("http://example.com:80/path1/path2", canonicalizeHelper.canonicalize("http://example.com/path1/path2"));
        assertEquals("http://example.com:80/path1/path2", canonicalizeHelper.canonicalize("http://example.com:80/path1/path2"));
        assertEquals("http://example.com:8080/path1/path2", canonicalizeHelper.canonicalize("http://example.com:8080/path1/path2"));

        assertEquals("https://example.com:443/path1/path2", canonicalizeHelper.canonicalize("https://example.com/path1/path2"));
        assertEquals("https://example.com:443/path1/path2", canonicalizeHelper.canonicalize("https://example.com:443/path1/path2"));
    }

    /**
     * A slash after the last segment is stripped, leaving the same result as the unslashed
     * multi-segment input.
     */
    public void testUrlCanonicalizationWithTrailingSlashAndMorePaths() throws Exception {
        assertEquals("http://example.com:80/path1/path2", canonicalizeHelper.canonicalize("http://example.com/path1/path2/"));
        assertEquals("http://example.com:80/path1/path2", canonicalizeHelper.canonicalize("http://example.com:80/path1/path2/"));
        assertEquals("http://example.com:8080/path1/path2", canonicalizeHelper.canonicalize("http://example.com:8080/path1/path2/"));

        assertEquals("https://example.com:443/path1/path2", canonicalizeHelper.canonicalize("https://example.com/path1/path2/"));
        assertEquals("https://example.com:443/path1/path2", canonicalizeHelper.canonicalize("https://example.com:443/path1/path2/"));
    }

    /**
     * A port is filled in only when absent; an explicit port is never swapped for the scheme's
     * usual one.
     */
    public void testUrlCanonicalizationWithNonStandardPortsOnStandardProtocols() throws Exception {
        // https with an explicit 80 stays 80 rather than becoming 443.
        assertEquals("https://example.com:80", canonicalizeHelper.canonicalize("https://example.com:80/"));
        // http with an explicit 433 is kept as 433 rather than becoming 80.
        assertEquals("http://example.com:433", canonicalizeHelper.canonicalize("http://example.com:433/"));
    }

    /**
     * Only the http and https schemes are accepted; any other scheme must fail with a checked
     * URISyntaxException.
     */
    public void testInvalidProtocolUri() throws Exception {
        try {
            canonicalizeHelper.canonicalize("ssl://example.host/");
            // Reached only if canonicalize returns normally, which turns a missing exception into
            // a test failure.
            fail("Should have thrown " + URISyntaxException.class.getName());
        } catch (URISyntaxException e) {
            // good, thats what we're looking for
        }
    }
}
