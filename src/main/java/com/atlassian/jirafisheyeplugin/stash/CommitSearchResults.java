package com.atlassian.jirafisheyeplugin.stash;

import java.util.List;

import com.atlassian.applinks.api.ApplicationLink;

/**
 * What a search of the Stash servers for an issue's commits found: the commits, the links that
 * answered, the links that want the user's credentials first and the errors of the others.
 */
public class CommitSearchResults
{
    private final List<Commit> commits;
    private final List<ApplicationLink> searchedLinks;
    private final List<ApplicationLink> unauthorisedLinks;
    private final List<String> errors;
    private final int truncatedLinks;

    /**
     * @param truncatedLinks how many of the links answered with a truncated page, holding back
     *        commits
     */
    public CommitSearchResults(List<Commit> commits, List<ApplicationLink> searchedLinks, List<ApplicationLink> unauthorisedLinks,
            List<String> errors, int truncatedLinks)
    {
        this.commits = commits;
        this.searchedLinks = searchedLinks;
        this.unauthorisedLinks = unauthorisedLinks;
        this.errors = errors;
        this.truncatedLinks = truncatedLinks;
    }

    /** @return the commits of every link, newest first */
    public List<Commit> getCommits()
    {
        return commits;
    }

    /** @return the links that answered */
    public List<ApplicationLink> getSearchedLinks()
    {
        return searchedLinks;
    }

    /** @return the links that answer only once the user has given them credentials */
    public List<ApplicationLink> getUnauthorisedLinks()
    {
        return unauthorisedLinks;
    }

    /** @return a message for each link that could not be searched */
    public List<String> getErrors()
    {
        return errors;
    }

    /** @return true when a link held back some of its commits */
    public boolean isTruncated()
    {
        return truncatedLinks > 0;
    }
}
