package com.atlassian.jirafisheyeplugin.util;

import com.atlassian.jirafisheyeplugin.domain.fisheye.Revision;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the URLs of FishEye's pages: a repository, a branch, a changeset and a file's diff.
 * Every base URL ends in a slash.
 */
public enum FishEyeUrlBuilder
{
    INSTANCE;

    /** @return the diff of the revision's file against its ancestor */
    public String getFileDiffUrl(String baseUrl, String repositoryName, Revision revision)
    {
        return getRepositoryUrl(baseUrl, repositoryName) + "/" + encodePath(revision.getPath())
                + "?r1=" + encode(revision.getAncestor()) + "&r2=" + encode(revision.getRev());
    }

    public String getRepositoryUrl(String baseUrl, String repositoryName)
    {
        return baseUrl + "viewrep/" + encode(repositoryName);
    }

    public String getRepositoryBranchUrl(String baseUrl, String repositoryName, String branch)
    {
        return baseUrl + "changelog/~br=" + encode(branch) + "/" + encode(repositoryName);
    }

    public String getChangesetUrl(String baseUrl, String repositoryName, String csid)
    {
        return baseUrl + "changelog/" + encode(repositoryName) + "?cs=" + encode(csid);
    }

    /** Encodes each segment of the path, keeping its slashes. */
    private static String encodePath(String path)
    {
        final String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++)
        {
            segments[i] = encode(segments[i]);
        }
        return String.join("/", segments);
    }

    private static String encode(String text)
    {
        if (text == null)
        {
            return "";
        }
        try
        {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
