package com.atlassian.jirafisheyeplugin.stash;

import com.atlassian.jira.issue.Issue;

/**
 * Finds the commits of the linked Stash servers that mention an issue.
 */
public interface StashCommitService
{
    /** @return the commits of every Stash application link whose messages mention the issue's key */
    CommitSearchResults findCommits(Issue issue);

    /** @return true when the host's development summary cannot show the Stash commits */
    boolean hasNoSummary();

    /** @return true when there is a Stash application link */
    boolean isConfigured();
}
