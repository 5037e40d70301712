/*
 * Checks the limits of Commit.trimCommitMessage. A message of up to 500 characters is returned
 * whole, and a longer one is cut to 500 characters plus "...". A multi-line message is cut after
 * its eighth line.
 */
package com.atlassian.jirafisheyeplugin.stash;

import junit.framework.TestCase;

import org.apache.commons.lang3.StringUtils;

public class TestCommit extends TestCase
{
    public void testTrimCommitMessage()
    {
        assertTrimmedMessage("STASH-1: brief commit message", "STASH-1: brief commit message");
        assertTrimmedMessage(StringUtils.repeat("A", 500), StringUtils.repeat("A", 500));
        assertTrimmedMessage(StringUtils.repeat("A", 501), StringUtils.repeat("A", 500) + "...");
        assertTrimmedMessage(StringUtils.repeat("1234567890", 51), StringUtils.repeat("1234567890", 50) + "...");
        // Out of 51 lines, the first seven are kept whole and the eighth loses its newline before
        // "..." is added.
        assertTrimmedMessage(StringUtils.repeat("1234567890\n", 51), StringUtils.repeat("1234567890\n", 7) + "1234567890...");
        // Seven lines, 77 characters, are within both limits, so only the trailing newline is
        // trimmed.
        assertTrimmedMessage(StringUtils.repeat("1234567890\n", 7), StringUtils.repeat("1234567890\n", 7).trim());
    }

    private void assertTrimmedMessage(String originalMessage, String trimmedMessage)
    {
        assertEquals(trimmedMessage, Commit.trimCommitMessage(originalMessage));
    }
}
