/*
 * Exercises the static linkCrucibleKeys overloads and the two single-link builders. The expected
 * strings show that linking wraps each key in a link to the base URL plus "cru/" plus the key. One
 * shared body is run three ways, each in both output formats: with a single key and one URL, with
 * a key set sharing one URL, and with a key-to-URL map. The results pin down four rules: only the
 * given keys are linked, and matches are whole keys. Keys inside markup such as <b> are still
 * linked, and a key already inside an anchor is left alone.
 */
package com.atlassian.jirafisheyeplugin.web.renderer;

import com.atlassian.core.util.map.EasyMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

/**
 * The last argument picks the output format. As the expected strings show, HTML gives HTML
 * anchors and WIKI gives wiki links of the form [text|url].
 */
public class TestCrucibleRenderer extends TestCase
{
    /**
     * The body holds CR keys in plain text, in parentheses and inside bold tags. It also holds
     * TST-1, CR-66 inside an existing anchor's href, and BOCR-32, whose tail looks like a CR key.
     */
    private static final String BODY = "CR-1, CR-2 (CR-12), <b>CR-21</b>, TST-1, <a href=\"http://fisheye:8080/cru/CR-66\">some review</a> " +
            "and BOCR-32 are <b>all</b> highly important issues.";
    private static final String KEY = "CR";
    private static final String ALT_KEY = "TST";
    private static final String ALT_KEY_2 = "BOCR";
    private static final String URL = "http://fisheye:8080/";
    private static final String ALT_URL = "http://myfisheye:1234/";
    private static final String ALT_URL_2 = "http://anotherfish/";

    /**
     * With only CR mapped to URL, CR-1, CR-2, CR-12 and CR-21 gain anchors. TST-1, BOCR-32 and the
     * CR-66 anchor stay as they were.
     */
    private static final String RESULT = "<a href=\"http://fisheye:8080/cru/CR-1\">CR-1</a>, <a href=\"http://fisheye:8080/cru/CR-2\">CR-2</a> " +
            "(<a href=\"http://fisheye:8080/cru/CR-12\">CR-12</a>), <b><a href=\"http://fisheye:8080/cru/CR-21\">CR-21</a></b>, TST-1, " +
            "<a href=\"http://fisheye:8080/cru/CR-66\">some review</a> and BOCR-32 are <b>all</b> highly important issues.";

    /**
     * This is RESULT with ALT_URL. The existing CR-66 anchor keeps its fisheye:8080 href, so a key
     * inside a tag attribute is not rewritten.
     */
    private static final String RESULT2 = "<a href=\"http://myfisheye:1234/cru/CR-1\">CR-1</a>, <a href=\"http://myfisheye:1234/cru/CR-2\">CR-2</a> " +
            "(<a href=\"http://myfisheye:1234/cru/CR-12\">CR-12</a>), <b><a href=\"http://myfisheye:1234/cru/CR-21\">CR-21</a></b>, TST-1, " +
            "<a href=\"http://fisheye:8080/cru/CR-66\">some review</a> and BOCR-32 are <b>all</b> highly important issues.";

    /**
     * CR and TST both map to ALT_URL here, so TST-1 is now linked. BOCR-32 still is not, because
     * BOCR is not in the set.
     */
    private static final String RESULT2A = "<a href=\"http://myfisheye:1234/cru/CR-1\">CR-1</a>, <a href=\"http://myfisheye:1234/cru/CR-2\">CR-2</a> " +
            "(<a href=\"http://myfisheye:1234/cru/CR-12\">CR-12</a>), <b><a href=\"http://myfisheye:1234/cru/CR-21\">CR-21</a></b>, " +
            "<a href=\"http://myfisheye:1234/cru/TST-1\">TST-1</a>, <a href=\"http://fisheye:8080/cru/CR-66\">some review</a> and " +
            "BOCR-32 are <b>all</b> highly important issues.";

    /**
     * Each key takes its own base URL from the map: CR goes to URL, TST to ALT_URL and BOCR to
     * ALT_URL_2. BOCR-32 is linked as a BOCR key, never as CR-32.
     */
    private static final String RESULT3 = "<a href=\"http://fisheye:8080/cru/CR-1\">CR-1</a>, <a href=\"http://fisheye:8080/cru/CR-2\">CR-2</a> " +
            "(<a href=\"http://fisheye:8080/cru/CR-12\">CR-12</a>), <b><a href=\"http://fisheye:8080/cru/CR-21\">CR-21</a></b>, " +
            "<a href=\"http://myfisheye:1234/cru/TST-1\">TST-1</a>, <a href=\"http://fisheye:8080/cru/CR-66\">some review</a> and " +
            "<a href=\"http://anotherfish/cru/BOCR-32\">BOCR-32</a> are <b>all</b> highly important issues.";

    /**
     * Wiki output mirrors RESULT, with [key|url] in place of each anchor. Surrounding HTML, such
     * as <b> and the existing anchor, passes through unchanged.
     */
    private static final String WIKI_RESULT = "[CR-1|http://fisheye:8080/cru/CR-1], [CR-2|http://fisheye:8080/cru/CR-2] " +
            "([CR-12|http://fisheye:8080/cru/CR-12]), <b>[CR-21|http://fisheye:8080/cru/CR-21]</b>, TST-1, <a href=\"http://fisheye:8080/cru/CR-66\">some review</a> " +
            "and BOCR-32 are <b>all</b> highly important issues.";

    private static final String WIKI_RESULT2 = "[CR-1|http://myfisheye:1234/cru/CR-1], [CR-2|http://myfisheye:1234/cru/CR-2] " +
            "([CR-12|http://myfisheye:1234/cru/CR-12]), <b>[CR-21|http://myfisheye:1234/cru/CR-21]</b>, TST-1, " +
            "<a href=\"http://fisheye:8080/cru/CR-66\">some review</a> and BOCR-32 are <b>all</b> highly important issues.";

    private static final String WIKI_RESULT2A = "[CR-1|http://myfisheye:1234/cru/CR-1], [CR-2|http://myfisheye:1234/cru/CR-2] " +
            "([CR-12|http://myfisheye:1234/cru/CR-12]), <b>[CR-21|http://myfisheye:1234/cru/CR-21]</b>, [TST-1|http://myfisheye:1234/cru/TST-1], " +
            "<a href=\"http://fisheye:8080/cru/CR-66\">some review</a> and BOCR-32 are <b>all</b> highly important issues.";

    private static final String WIKI_RESULT3 = "[CR-1|http://fisheye:8080/cru/CR-1], [CR-2|http://fisheye:8080/cru/CR-2] " +
            "([CR-12|http://fisheye:8080/cru/CR-12]), <b>[CR-21|http://fisheye:8080/cru/CR-21]</b>, [TST-1|http://myfisheye:1234/cru/TST-1], " +
            "<a href=\"http://fisheye:8080/cru/CR-66\">some review</a> and [BOCR-32|http://anotherfish/cru/BOCR-32] are <b>all</b> highly important issues.";

    public void testLinkReviewKeysHtml()
    {
        assertEquals(RESULT, CrucibleRenderer.linkCrucibleKeys(BODY, KEY, URL, CrucibleRenderer.HTML));
    }

    public void testLinkReviewKeysSpecifiedDifferentUrlHtml()
    {
        assertEquals(RESULT2, CrucibleRenderer.linkCrucibleKeys(BODY, KEY, ALT_URL, CrucibleRenderer.HTML));
    }

    public void testLinkMultipleReviewKeysSpecifiedUrlHtml()
    {
        // Every key in this set shares the single base URL given as the third argument.
        final Set keySet = new HashSet();
        keySet.add(KEY);
        keySet.add(ALT_KEY);
        assertEquals(RESULT2A, CrucibleRenderer.linkCrucibleKeys(BODY, keySet, ALT_URL, CrucibleRenderer.HTML));
    }

    public void testLinkReviewKeysWithKeyBaseURLMapHtml()
    {
        // EasyMap.build takes alternating keys and values. This gives CR to URL, TST to ALT_URL
        // and BOCR to ALT_URL_2.
        final Map key2Url = EasyMap.build(KEY, URL, ALT_KEY, ALT_URL, ALT_KEY_2, ALT_URL_2);
        assertEquals(RESULT3, CrucibleRenderer.linkCrucibleKeys(BODY, key2Url, CrucibleRenderer.HTML));
    }

    public void testLinkReviewKeysWiki()
    {
        assertEquals(WIKI_RESULT, CrucibleRenderer.linkCrucibleKeys(BODY, KEY, URL, CrucibleRenderer.WIKI));
    }

    public void testLinkReviewKeysSpecifiedDifferentUrlWiki()
    {
        assertEquals(WIKI_RESULT2, CrucibleRenderer.linkCrucibleKeys(BODY, KEY, ALT_URL, CrucibleRenderer.WIKI));
    }

    public void testLinkMultipleReviewKeysSpecifiedUrlWiki()
    {
        final Set keySet = new HashSet();
        keySet.add(KEY);
        keySet.add(ALT_KEY);
        assertEquals(WIKI_RESULT2A, CrucibleRenderer.linkCrucibleKeys(BODY, keySet, ALT_URL, CrucibleRenderer.WIKI));
    }

    public void testLinkReviewKeysWithKeyBaseURLMapWiki()
    {
        final Map key2Url = EasyMap.build(KEY, URL, ALT_KEY, ALT_URL, ALT_KEY_2, ALT_URL_2);
        assertEquals(WIKI_RESULT3, CrucibleRenderer.linkCrucibleKeys(BODY, key2Url, CrucibleRenderer.WIKI));
    }

    public void testDoesNotLinkReviewKeysWithinRelativeUrlHtml()
    {
        // JFEP-1 appears as the link text of a relative anchor and of an absolute anchor, and
        // inside the absolute href.
        final String dontRenderThisText = "Issue <a href=\"/browse/JFEP-1\">JFEP-1</a> and Review <a href=\"http://cruinstance/cru/JFEP-1\">JFEP-1</a> make two";

        //keys already inside links must be left untouched
        final String renderedText = CrucibleRenderer.linkCrucibleKeys(dontRenderThisText, "JFEP", "http://myfisheye:1234/", CrucibleRenderer.HTML);
        // The output must equal the input exactly, so a link added in any of those three places
        // fails the test.
        assertEquals(dontRenderThisText, renderedText);
    }

    public void testRenderAsHTMLLink()
    {
        // The base URL ends with a slash and "cru/" is appended directly. The key is used as
        // given, even one with several dashes such as CR-FE-1985.
        assertEquals("<a href=\"http://fisheye/cru/CR-FE-1985\">CR-FE-1985</a>", CrucibleRenderer.renderAsHTMLLink("http://fisheye/", "CR-FE-1985"));
    }

    public void testRenderAsWikiLink()
    {
        // The URL is built the same way as in the HTML form, with the key placed before the pipe
        // and the URL after it.
        assertEquals("[CR-FE-1985|http://fisheye/cru/CR-FE-1985]", CrucibleRenderer.renderAsWikiLink("http://fisheye/", "CR-FE-1985"));
    }

}
