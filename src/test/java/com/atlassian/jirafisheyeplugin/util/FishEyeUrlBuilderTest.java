/*
 * Checks the URLs that the shared FishEyeUrlBuilder instance builds from a base URL, a repository
 * name and a revision, branch or changeset id. setUp fixes all inputs before each test, and every
 * test compares one builder method's output with an exact string. The base URL ends in a slash,
 * yet no expected URL has a doubled slash after "foo".
 */
package com.atlassian.jirafisheyeplugin.util;

import com.atlassian.jirafisheyeplugin.domain.fisheye.Revision;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class FishEyeUrlBuilderTest
{
    FishEyeUrlBuilder urlUtil;
    String baseUrl;
    String repoName;
    String changesetId;
    String branchName;
    Revision revision;

    @Before
    public void setUp() throws Exception
    {
        urlUtil = FishEyeUrlBuilder.INSTANCE;

        baseUrl = "http://localhost:6060/foo/";
        repoName = "a";
        changesetId = "c10";
        branchName = "v1.x";
        // The file path contains a '#', so the diff URL test also covers character escaping in
        // path segments.
        revision = new Revision("C#/index.cs", "10", null, null, null, 0, 0, 0, "10", "", null, null, baseUrl, false);
    }

    @Test
    public void testFileDiffUrl() throws Exception
    {
        // The '#' must come out as %23 while the '/' in the path stays literal, r1 is expected
        // empty, and r2 carries "10".
        Assert.assertThat(urlUtil.getFileDiffUrl(baseUrl, repoName, revision),
                Matchers.is("http://localhost:6060/foo/viewrep/a/C%23/index.cs?r1=&r2=10"));
    }

    @Test
    public void testRepositoryUrl() throws Exception
    {
        Assert.assertThat(urlUtil.getRepositoryUrl(baseUrl, repoName),
                Matchers.is("http://localhost:6060/foo/viewrep/a"));
    }

    @Test
    public void testRepositoryBranchUrl() throws Exception
    {
        // The branch is a "~br=" segment placed before the repository name, not a query parameter.
        Assert.assertThat(urlUtil.getRepositoryBranchUrl(baseUrl, repoName, branchName),
                Matchers.is("http://localhost:6060/foo/changelog/~br=v1.x/a"));
    }

    @Test
    public void testChangesetUrl() throws Exception
    {
        // The changeset id goes into a "cs" query parameter after the repository's changelog path.
        Assert.assertThat(urlUtil.getChangesetUrl(baseUrl, repoName, changesetId),
                Matchers.is("http://localhost:6060/foo/changelog/a?cs=c10"));
    }

}
