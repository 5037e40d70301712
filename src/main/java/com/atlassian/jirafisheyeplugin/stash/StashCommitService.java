package com.atlassian.jirafisheyeplugin.stash;

/**
 * The commits that Stash servers hold for the issues.
 */
public interface StashCommitService
{
    /** @return whether a Stash server is linked, so the source panels may show its commits */
    boolean isConfigured();
}
