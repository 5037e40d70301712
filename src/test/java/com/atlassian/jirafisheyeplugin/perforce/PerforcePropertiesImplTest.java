/*
 * Checks how PerforcePropertiesImpl turns a comma-separated p4.executable.allowed.pattern value
 * into a whitelist of executable names and into anchored regular expressions. Each test passes
 * property text through makeWithInputString and copies the returned collection into a list. It
 * sorts that list so the result does not depend on the implementation's ordering, then checks both
 * size and content. The malformed inputs show that empty entries and whitespace-only entries are
 * dropped and that surrounding spaces are trimmed, so every case yields exactly the two names p4
 * and p4.exe.
 */
package com.atlassian.jirafisheyeplugin.perforce;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import junit.framework.TestCase;

public class PerforcePropertiesImplTest extends TestCase
{

    /**
     * Quoting makes the separator match literally inside a regex; with "/" it becomes \Q/\E. The
     * expected patterns are built with the same host separator, and "/" is used only when the
     * system property is absent.
     */
    private static final String FILE_SEPERATOR = Pattern.quote(System.getProperty("file.separator", "/"));
    /**
     * Pattern has no natural ordering, so patterns are sorted by their source text. The two
     * expected texts are equal up to \Qp4. After that, '.' (46) in p4.exe sorts before '\' (92) of
     * the closing \E in p4, which is why index 0 holds p4.exe.
     */
    private static final Comparator<Pattern> PATTERN_CMP = new Comparator<Pattern>()
    {
        @Override
        public int compare(Pattern o1, Pattern o2)
        {
            return o1.toString().compareTo(o2.toString());
        }
    };

    /**
     * Plain input: each name becomes ^.* then the quoted separator, the quoted name and $, so it
     * matches only a path whose last component is exactly that name.
     */
    public void testGetExecutableNamePatterns() throws Exception
    {
        PerforcePropertiesImpl p4properties = makeWithInputString("p4.executable.allowed.pattern=p4,p4.exe");
        List<Pattern> list = new ArrayList<Pattern>(p4properties.getExecutableNamePatterns());
        Collections.sort(list, PATTERN_CMP);

        assertEquals(2, list.size());
        assertEquals(Pattern.compile("^.*" + FILE_SEPERATOR + Pattern.quote("p4.exe") + "$").toString(), list.get(0).toString());
        assertEquals(Pattern.compile("^.*" + FILE_SEPERATOR + Pattern.quote("p4") + "$").toString(), list.get(1).toString());
    }

    /**
     * Leading and trailing commas produce empty entries that must not become patterns. An empty
     * name would give ^.*\Q/\E\Q\E$, which matches any path ending in a separator.
     */
    public void testGetExecutableNamePatternsBadFormat1() throws Exception
    {
        PerforcePropertiesImpl p4properties = makeWithInputString("p4.executable.allowed.pattern=,p4,p4.exe,");
        List<Pattern> list = new ArrayList<Pattern>(p4properties.getExecutableNamePatterns());
        Collections.sort(list, PATTERN_CMP);

        assertEquals(2, list.size());
        assertEquals(Pattern.compile("^.*" + FILE_SEPERATOR + Pattern.quote("p4.exe") + "$").toString(), list.get(0).toString());
        assertEquals(Pattern.compile("^.*" + FILE_SEPERATOR + Pattern.quote("p4") + "$").toString(), list.get(1).toString());
    }

    /**
     * Runs of commas and a single-space entry are both discarded.
     */
    public void testGetExecutableNamePatternsBadFormat2() throws Exception
    {
        PerforcePropertiesImpl p4properties = makeWithInputString("p4.executable.allowed.pattern=,,,p4, ,p4.exe");
        List<Pattern> list = new ArrayList<Pattern>(p4properties.getExecutableNamePatterns());
        Collections.sort(list, PATTERN_CMP);

        assertEquals(2, list.size());
        assertEquals(Pattern.compile("^.*" + FILE_SEPERATOR + Pattern.quote("p4.exe") + "$").toString(), list.get(0).toString());
        assertEquals(Pattern.compile("^.*" + FILE_SEPERATOR + Pattern.quote("p4") + "$").toString(), list.get(1).toString());
    }

    /**
     * Spaces before names must be trimmed, because a quoted " p4" would only match a component
     * that starts with a space.
     */
    public void testGetExecutableNamePatternsBadFormat3() throws Exception
    {
        PerforcePropertiesImpl p4properties = makeWithInputString("p4.executable.allowed.pattern=,  p4,,  p4.exe,");
        List<Pattern> list = new ArrayList<Pattern>(p4properties.getExecutableNamePatterns());
        Collections.sort(list, PATTERN_CMP);

        assertEquals(2, list.size());
        assertEquals(Pattern.compile("^.*" + FILE_SEPERATOR + Pattern.quote("p4.exe") + "$").toString(), list.get(0).toString());
        assertEquals(Pattern.compile("^.*" + FILE_SEPERATOR + Pattern.quote("p4") + "$").toString(), list.get(1).toString());
    }


    /**
     * The whitelist holds the bare names; natural String order puts p4 before p4.exe because it is
     * a prefix.
     */
    public void testGetWhitelist() throws Exception
    {
        PerforcePropertiesImpl p4properties = makeWithInputString("p4.executable.allowed.pattern=p4,p4.exe");
        List<String> list = new ArrayList<String>(p4properties.getWhitelist());
        Collections.sort(list);

        assertEquals(2, list.size());
        assertEquals("p4", list.get(0));
        assertEquals("p4.exe", list.get(1));
    }

    public void testGetWhitelistBadFormat() throws Exception
    {
        // Bad format 1, empty section in middle of list
        PerforcePropertiesImpl p4properties = makeWithInputString("p4.executable.allowed.pattern=p4,,p4.exe");
        List<String> list = new ArrayList<String>(p4properties.getWhitelist());
        Collections.sort(list);

        // The message prints the list, so a stray empty or padded entry is visible when the size
        // check fails.
        assertEquals(String.format("size wrong: [%s]", list.toString()), 2, list.size());
        assertEquals("p4", list.get(0));
        assertEquals("p4.exe", list.get(1));
        
        // Bad format 2, empty sections at the start and end, whitespace section in the middle of the list
        p4properties = makeWithInputString("p4.executable.allowed.pattern=,p4, ,p4.exe,");
        list = new ArrayList<String>(p4properties.getWhitelist());
        Collections.sort(list);

        assertEquals(String.format("size wrong: [%s]", list.toString()), 2, list.size());
        assertEquals("p4", list.get(0));
        assertEquals("p4.exe", list.get(1));
        
        // Bad format 3, empty sections at the start and end of the list
        p4properties = makeWithInputString("p4.executable.allowed.pattern=,,p4,p4.exe,,");
        list = new ArrayList<String>(p4properties.getWhitelist());
        Collections.sort(list);
        
        assertEquals(String.format("size wrong: [%s]", list.toString()), 2, list.size());
        assertEquals("p4", list.get(0));
        assertEquals("p4.exe", list.get(1));  
        
        // Bad format 4, whitespace around the entries of the list
        p4properties = makeWithInputString("p4.executable.allowed.pattern=      p4  ,   p4.exe");
        list = new ArrayList<String>(p4properties.getWhitelist());
        Collections.sort(list);
        
        assertEquals(String.format("size wrong: [%s]", list.toString()), 2, list.size());
        assertEquals("p4", list.get(0));
        assertEquals("p4.exe", list.get(1));  
    }

    /**
     * The anonymous subclass replaces only getResourceStream, so the real parsing runs on the
     * given text instead of a bundled resource. getBytes uses the platform default charset, which
     * covers these ASCII inputs.
     */
    private PerforcePropertiesImpl makeWithInputString(final String s)
    {
        return new PerforcePropertiesImpl()
        {
            @Override
            protected InputStream getResourceStream()
            {
                return new ByteArrayInputStream(s.getBytes());

            }
        };
    }
}
