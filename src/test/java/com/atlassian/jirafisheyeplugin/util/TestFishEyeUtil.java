/*
 * Checks the regular expressions FishEyeUtil builds to find a project's issue keys, or one exact
 * issue key, inside free text such as commit messages. Each pattern is compiled and probed with
 * find(). Keys must be recognised next to whitespace, newlines, parentheses and asterisks. They
 * must not be recognised inside longer tokens.
 */
package com.atlassian.jirafisheyeplugin.util;

import java.util.regex.Pattern;

import junit.framework.TestCase;

public class TestFishEyeUtil extends TestCase
{
    public void testMakeProjectKeyRegex()
    {
        Pattern p = Pattern.compile(FishEyeUtil.makeProjectKeyRegex("CAT"));
        assertTrue(p.matcher("CAT-5").find());
        assertTrue(p.matcher("Important!\nRelated to CAT-100 and also FG-32..").find());
        assertTrue(p.matcher(" CAT-10 ").find());
        assertTrue(p.matcher("(CAT-100)").find());
        assertTrue(p.matcher("\n\nCAT-100\n\n").find());
        assertTrue(p.matcher("*CAT-100*").find());
        // Lowercase "cat" inside a file name must not match, so the pattern is case-sensitive
        // here.
        assertFalse(p.matcher("tomcat-5.5.jar").find());
        // JFEP-10 belongs to another project key.
        assertFalse(p.matcher("JFEP-10").find());
        // A trailing "-beta" and a leading "CR-" both count as part of a larger token, so neither
        // string contains a match.
        assertFalse(p.matcher("CAT-100-beta").find());
        assertFalse(p.matcher("CR-CAT-5").find());
    }

    public void testMakeIssueKeyRegex()
    {
        Pattern p = Pattern.compile(FishEyeUtil.makeIssueKeyRegex("CAT-10"));
        assertTrue(p.matcher("CAT-10").find());
        assertTrue(p.matcher("Important!\nRelated to CAT-10 and also FG-32..").find());
        assertTrue(p.matcher(" CAT-10 ").find());
        assertTrue(p.matcher("(CAT-10)").find());
        assertTrue(p.matcher("\n\nCAT-10\n\n").find());
        assertTrue(p.matcher("*CAT-10*").find());

        // The issue-key pattern must not match a prefix of a longer number: CAT-100 and CAT-109
        // both start with CAT-10, yet neither matches.
        assertFalse(p.matcher("CAT-100").find());
        // Extra letters before the key, as in SCAT-10 or CCAT-10, must also block the match.
        assertFalse(p.matcher("Important!\nRelated to SCAT-10 and also FG-32..").find());
        assertFalse(p.matcher(" CAT-109 ").find());
        assertFalse(p.matcher("(CCAT-10)").find());
        assertFalse(p.matcher("\n\nCAT-100\n\n").find());
        assertFalse(p.matcher("*CAT-100*").find());
        assertFalse(p.matcher("tomcat-5.5.jar").find());
        assertFalse(p.matcher("JFEP-10").find());
        assertFalse(p.matcher("CAT-10-beta").find());
        assertFalse(p.matcher("CR-CAT-10").find());
    }
}
