/*
 * Parses the cookie value once in the constructor into an insertion-ordered, unmodifiable map; the
 * map methods only read that snapshot. The no-argument form is empty.
 */
package com.atlassian.jirafisheyeplugin.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

/**
 * The read-only map kept in the AJS conglomerate cookie, whose value reads "key=value|key=value".
 */
public class AJSConglomerateCookie extends AbstractMap<String, String>
{
    private final Map<String, String> values;

    public AJSConglomerateCookie()
    {
        values = Collections.emptyMap();
    }

    public AJSConglomerateCookie(Cookie cookie)
    {
        final Map<String, String> parsed = new LinkedHashMap<String, String>();
        // Entries are separated by "|", and empty segments such as the one in "a=1||b=2" are
        // skipped.
        for (String entry : cookie.getValue().split("\\|"))
        {
            if (entry.length() > 0)
            {
                final int eq = entry.indexOf('=');
                // The text is split at the first "=" only. For example, "a=1" gives a→"1", "b"
                // gives b→"", and "c=x=y" gives c→"x=y". A repeated key keeps its last value in
                // its first position.
                parsed.put(eq < 0 ? entry : entry.substring(0, eq), eq < 0 ? "" : entry.substring(eq + 1));
            }
        }
        values = Collections.unmodifiableMap(parsed);
    }

    @Override
    public Set<Entry<String, String>> entrySet()
    {
        return values.entrySet();
    }

    @Override
    public String get(Object key)
    {
        return values.get(key);
    }
}
