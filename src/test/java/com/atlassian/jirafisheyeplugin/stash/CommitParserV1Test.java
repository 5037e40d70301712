/*
 * Checks that CommitParserV1 turns JSON pages of commits, read from fixture files next to this
 * class, into Page<Commit> objects whose fields, flags and links hold the expected values. A
 * mocked ApplicationLink supplies STASH_URL as its display URL, and each expected URL is that base
 * plus a relative path, so the tests fix that links are resolved against the link's display URL.
 * Three fixtures cover a full page, a page with both new and old self-link forms, and one with
 * only the old form. The last two tests share one set of link assertions.
 */
package com.atlassian.jirafisheyeplugin.stash;

import com.atlassian.applinks.api.ApplicationLink;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class CommitParserV1Test
{
    /**
     * The base includes the context path "/stash", so the expected URLs also check that the path
     * part is kept and not just the scheme, host and port.
     */
    private static final String STASH_URL = "http://stash.example:8080/stash";

    private ApplicationLink stashLink;

    @Before
    public void setUp() throws Exception
    {
        // Runs before each test, so every test gets a fresh mock whose getDisplayUrl returns
        // STASH_URL as a URI.
        stashLink = mock(ApplicationLink.class);
        when(stashLink.getDisplayUrl()).thenReturn(new URI(STASH_URL));
    }

    @Test
    public void testParseCommits() throws Exception
    {
        String testJson = getTestJson("commitPage.json");
        Page<Commit> commits = new CommitParserV1().parseCommits(testJson, stashLink);

        assertCommits(commits);
    }

    @Test
    public void testParseCommits_shouldUseNewSelfLinksIfBothNewAndOldPresent() throws Exception
    {
        String testJson = getTestJson("commitPage-new-and-old-self-links.json");
        Page<Commit> commits = new CommitParserV1().parseCommits(testJson, stashLink);

        // Only the first commit is checked; this fixture and the old-links-only one must yield
        // identical absolute URLs, whichever link form the parser takes.
        assertSelfLinks(commits.getItems().get(0));
    }

    @Test
    public void testParseCommits_shouldFallBackToOldLiSelfLinksIfOnlyOldPresent() throws Exception
    {
        String testJson = getTestJson("commitPage-old-self-links-only.json");
        Page<Commit> commits = new CommitParserV1().parseCommits(testJson, stashLink);

        assertSelfLinks(commits.getItems().get(0));
    }

    private String getTestJson(String jsonFileName) throws IOException
    {
        StringWriter jsonWriter = new StringWriter();
        // The name has no leading slash, so it resolves against this class's package on the
        // classpath; try-with-resources closes the stream after copying.
        try (InputStream in = getClass().getResourceAsStream(jsonFileName))
        {
            IOUtils.copy(in, jsonWriter);
        }
        return jsonWriter.toString();
    }

    /**
     * Expected link shapes: commit URL, change URL as the commit URL plus "#" and the path,
     * repository URL ending in "/browse", and project URL.
     */
    private void assertSelfLinks(Commit commit)
    {
        assertEquals(STASH_URL + "/projects/STASH/repos/qa-resources/commits/56148020184bb6c02ec5d966959e15f834579745",
                commit.getAbsoluteUrl());
        assertEquals(STASH_URL + "/projects/STASH/repos/qa-resources/commits/56148020184bb6c02ec5d966959e15f834579745#add",
                commit.getChanges().getItems().get(0).getAbsoluteUrl());
        assertEquals(STASH_URL + "/projects/STASH/repos/qa-resources/browse",
                commit.getRepository().getAbsoluteUrl());
        assertEquals(STASH_URL + "/projects/STASH",
                commit.getRepository().getProject().getAbsoluteUrl());
    }

    /**
     * Commits and their changes are read with next() in order, so the assertions depend on the
     * order in the fixture.
     */
    private void assertCommits(Page<Commit> commits) throws UnsupportedEncodingException
    {
        assertFalse(commits.isTruncated());

        Iterator<Commit> commitIterator = commits.getItems().iterator();

        Commit commit0 = commitIterator.next();
        // getDate().getTime() is in milliseconds, so the expected seconds value is scaled:
        // 1331866972 becomes 1331866972000.
        assertCommitDetails(commit0, "5614802", "STASH-1 STASH-2", 1331866972L * 1000,
                "/projects/STASH/repos/qa-resources/commits/56148020184bb6c02ec5d966959e15f834579745");
        assertRepository(commit0.getRepository(), "/projects/STASH/repos/qa-resources/browse", "qa-resources");
        assertProject(commit0.getRepository().getProject(), "/projects/STASH", "STASH",
                "Stash Stash Stash Stash Stash Stash Stash Stash Stash");
        // The expected avatar URL embeds the encoded base, for example
        // "http%3A%2F%2Fstash.example%3A8080%2Fstash" between the fixed prefix and suffix.
        assertAuthor(commit0.getAuthor(), "Alex Sample", "alex@mail.example",
            "https://secure.gravatar.com/avatar/fd7b5dd1d45d737f66ba75b12c4cafcd.jpg?s=32&d=",
            "/s/en_US/20120321101015415/1/1.0/_/download/resources/com.atlassian.stash.stash-web-plugin:avatar/avatar/default-avatar-32.png");
        // The merge flag follows the parent count: one parent gives false, while commit1 with two
        // and commit2 with three give true.
        assertFalse("Commit has 1 parent, should not be marked merge", commit0.isMerge());
        Page<Change> commit0Changes = commit0.getChanges();
        // Not truncated, and the hasNext check below then fixes that this page holds exactly four
        // changes.
        assertFalse(commit0Changes.isTruncated());
        Iterator<Change> commit0ChangeIterator = commit0Changes.getItems().iterator();
        assertChange(commit0ChangeIterator.next(), "/projects/STASH/repos/qa-resources/commits/56148020184bb6c02ec5d966959e15f834579745#add",
            "add", Change.ChangeType.DELETE);
        assertChange(commit0ChangeIterator.next(), "/projects/STASH/repos/qa-resources/commits/56148020184bb6c02ec5d966959e15f834579745#git",
                "git", Change.ChangeType.DELETE);
        // Non-ASCII paths are expected raw in the URL fragment, with no percent-encoding.
        assertChange(commit0ChangeIterator.next(), "/projects/STASH/repos/qa-resources/commits/56148020184bb6c02ec5d966959e15f834579745#⏄",
                "⏄", Change.ChangeType.MODIFY);
        assertChange(commit0ChangeIterator.next(), "/projects/STASH/repos/qa-resources/commits/56148020184bb6c02ec5d966959e15f834579745#国際交流基金海外運営専門員.txt",
                "国際交流基金海外運営専門員.txt", Change.ChangeType.MODIFY);
        assertFalse(commit0ChangeIterator.hasNext());

        Commit commit1 = commitIterator.next();
        assertCommitDetails(commit1, "e440eeb", "STASH-1, STASH-2: more changes", 1331866778L * 1000,
                "/projects/STASH/repos/qa-resources/commits/e440eebbf97bba18c3dde515f88091a3c1652133");
        assertRepository(commit1.getRepository(), "/projects/STASH/repos/qa-resources/browse", "qa-resources");
        assertProject(commit1.getRepository().getProject(), "/projects/STASH", "STASH",
                "Stash Stash Stash Stash Stash Stash Stash Stash Stash");
        assertAuthor(commit1.getAuthor(), "Robin Testuser", "robin@mail.example",
            "https://secure.gravatar.com/avatar/9d0e48f059a27b2aef85dab3def2c123.jpg?s=32&d=",
            "/s/en_US/20120321101015415/1/1.0/_/download/resources/com.atlassian.stash.stash-web-plugin:avatar/avatar/default-avatar-32.png");
        assertTrue("Commit has 2 parents, should be marked merge", commit1.isMerge());
        Page<Change> commit1Changes = commit1.getChanges();
        // This change page is marked truncated, and only its first five changes are checked.
        assertTrue(commit1Changes.isTruncated());
        Iterator<Change> commit1ChangeIterator = commit1Changes.getItems().iterator();
        assertChange(commit1ChangeIterator.next(), "/projects/STASH/repos/qa-resources/commits/e440eebbf97bba18c3dde515f88091a3c1652133#add",
            "add", Change.ChangeType.ADD);
        assertChange(commit1ChangeIterator.next(), "/projects/STASH/repos/qa-resources/commits/e440eebbf97bba18c3dde515f88091a3c1652133#git",
            "git", Change.ChangeType.ADD);
        assertChange(commit1ChangeIterator.next(), "/projects/STASH/repos/qa-resources/commits/e440eebbf97bba18c3dde515f88091a3c1652133#test1.txt",
            "test1.txt", Change.ChangeType.ADD);
        assertChange(commit1ChangeIterator.next(), "/projects/STASH/repos/qa-resources/commits/e440eebbf97bba18c3dde515f88091a3c1652133#test2.txt",
            "test2.txt", Change.ChangeType.ADD);
        assertChange(commit1ChangeIterator.next(), "/projects/STASH/repos/qa-resources/commits/e440eebbf97bba18c3dde515f88091a3c1652133#test3.txt",
            "test3.txt", Change.ChangeType.ADD);

        Commit commit2 = commitIterator.next();
        // The message containing markup is expected verbatim, so the parser must not escape or
        // strip it.
        assertCommitDetails(commit2, "5263c6d", "STASH-1, STASH-2: Some removes and a MOD <script>alert(500);</script>", 1331544615L * 1000,
                "/projects/STASH/repos/stash/commits/5263c6d2fd3224be806c6d540391db7bd6638717");
        // This commit belongs to another repository, so repository and commit URLs are taken per
        // commit and are not shared across the page.
        assertRepository(commit2.getRepository(), "/projects/STASH/repos/stash/browse", "stash");
        assertProject(commit2.getRepository().getProject(), "/projects/STASH", "STASH",
                "Stash Stash Stash Stash Stash Stash Stash Stash Stash");
        assertAuthor(commit2.getAuthor(), "Alex Sample", "alex@mail.example",
            "https://secure.gravatar.com/avatar/fd7b5dd1d45d737f66ba75b12c4cafcd.jpg?s=32&d=",
            "/s/en_US/20120321101015415/1/1.0/_/download/resources/com.atlassian.stash.stash-web-plugin:avatar/avatar/default-avatar-32.png");
        assertTrue("Commit has 3 parents, should be marked merge", commit2.isMerge());
        Page<Change> commit2Changes = commit2.getChanges();
        assertFalse(commit2Changes.isTruncated());
        Iterator<Change> commit2ChangeIterator = commit2Changes.getItems().iterator();
        assertChange(commit2ChangeIterator.next(), "/projects/STASH/repos/stash/commits/5263c6d2fd3224be806c6d540391db7bd6638717#tmp.text",
            "tmp.text", Change.ChangeType.MODIFY);
        assertChange(commit2ChangeIterator.next(), "/projects/STASH/repos/stash/commits/5263c6d2fd3224be806c6d540391db7bd6638717#tmp2.txt",
            "tmp2.txt", Change.ChangeType.DELETE);
        assertChange(commit2ChangeIterator.next(), "/projects/STASH/repos/stash/commits/5263c6d2fd3224be806c6d540391db7bd6638717#tmp3.txt",
            "tmp3.txt", Change.ChangeType.DELETE);
    }

    private void assertCommitDetails(Commit commit, String displayHash, String message, long date, String relativeUrl)
    {
        assertEquals(displayHash, commit.getDisplayHash());
        assertEquals(message, commit.getMessage());
        assertEquals(date, commit.getDate().getTime());
        assertEquals(STASH_URL + relativeUrl, commit.getAbsoluteUrl());
    }

    private void assertProject(StashProject project, String relativeUrl, String key, String name)
    {
        assertEquals(STASH_URL + relativeUrl, project.getAbsoluteUrl());
        assertEquals(key, project.getKey());
        assertEquals(name, project.getName());
    }

    private void assertRepository(StashRepository repository, String relativeUrl, String name)
    {
        assertEquals(STASH_URL + relativeUrl, repository.getAbsoluteUrl());
        assertEquals(name, repository.getName());
    }

    private void assertAuthor(Author author, String displayName, String email, String avatarPrefix,
            String avatarSuffix) throws UnsupportedEncodingException
    {
        assertEquals(displayName, author.getDisplayName());
        assertEquals(email, author.getEmail());
        // The base is URL-encoded as UTF-8 and placed between avatarPrefix and avatarSuffix before
        // comparing.
        assertEquals(avatarPrefix + URLEncoder.encode(STASH_URL, "UTF-8") + avatarSuffix, author.getAvatarUrl());
    }

    private void assertChange(Change change, String relativeUrl, String path, Change.ChangeType type)
    {
        assertEquals(STASH_URL + relativeUrl, change.getAbsoluteUrl());
        assertEquals(path, change.getPath());
        assertEquals(type, change.getType());
    }
}
