package com.atlassian.jirafisheyeplugin.web.renderer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links the Crucible review keys (e.g. CR-12) in a text to their reviews, as HTML anchors or as wiki
 * links. A key is linked only where it stands whole and outside any HTML tag or anchor.
 */
public class CrucibleRenderer
{
    /** Renders the links as HTML anchors. */
    public static final int HTML = 0;
    /** Renders the links as wiki links: [KEY|URL]. */
    public static final int WIKI = 1;

    /** Anchors with their text, and any other tag: neither is touched. */
    private static final Pattern PROTECTED = Pattern.compile("<a\\b.*?</a>|<[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private CrucibleRenderer()
    {
    }

    /** Links the reviews of one Crucible project key, all on the given base URL. */
    public static String linkCrucibleKeys(String body, String key, String baseUrl, int mode)
    {
        final Map<String, String> keyToBaseUrl = new HashMap<String, String>();
        keyToBaseUrl.put(key, baseUrl);
        return linkCrucibleKeys(body, keyToBaseUrl, mode);
    }

    /** Links the reviews of each of the Crucible project keys, all on the given base URL. */
    public static String linkCrucibleKeys(String body, Set<String> keys, String baseUrl, int mode)
    {
        final Map<String, String> keyToBaseUrl = new HashMap<String, String>();
        for (String key : keys)
        {
            keyToBaseUrl.put(key, baseUrl);
        }
        return linkCrucibleKeys(body, keyToBaseUrl, mode);
    }

    /** Links the reviews of each Crucible project key on the base URL it maps to. */
    public static String linkCrucibleKeys(String body, Map<String, String> keyToBaseUrl, int mode)
    {
        if (body == null || keyToBaseUrl.isEmpty())
        {
            return body;
        }
        final StringBuilder keys = new StringBuilder();
        for (String key : keyToBaseUrl.keySet())
        {
            keys.append(keys.length() == 0 ? "" : "|").append(Pattern.quote(key));
        }
        final Pattern reviewKey = Pattern.compile("(?<![\\w-])(" + keys + ")-\\d+(?![\\w-])");
        final StringBuilder out = new StringBuilder();
        final Matcher tags = PROTECTED.matcher(body);
        int from = 0;
        while (tags.find())
        {
            out.append(link(body.substring(from, tags.start()), reviewKey, keyToBaseUrl, mode)).append(tags.group());
            from = tags.end();
        }
        return out.append(link(body.substring(from), reviewKey, keyToBaseUrl, mode)).toString();
    }

    private static String link(String text, Pattern reviewKey, Map<String, String> keyToBaseUrl, int mode)
    {
        final StringBuffer out = new StringBuffer();
        final Matcher matcher = reviewKey.matcher(text);
        while (matcher.find())
        {
            final String baseUrl = keyToBaseUrl.get(matcher.group(1));
            final String link = mode == WIKI ? renderAsWikiLink(baseUrl, matcher.group()) : renderAsHTMLLink(baseUrl, matcher.group());
            matcher.appendReplacement(out, Matcher.quoteReplacement(link));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    public static String renderAsHTMLLink(String baseUrl, String reviewKey)
    {
        return "<a href=\"" + baseUrl + "cru/" + reviewKey + "\">" + reviewKey + "</a>";
    }

    public static String renderAsWikiLink(String baseUrl, String reviewKey)
    {
        return "[" + reviewKey + "|" + baseUrl + "cru/" + reviewKey + "]";
    }
}
