package com.atlassian.jirafisheyeplugin.config.fisheye;

/**
 * The plug-in's global display and search settings, validated.
 */
public interface FishEyeConfig
{
    /** @return most changesets shown on an issue's tab */
    int getMaxIssueChangeSets();

    /** @return most changesets shown on a project's tab */
    int getMaxProjectChangesets();

    /** @return how many days back a project's tab looks for changesets */
    int getMaxDaysPrevious();

    /** @return how many days back the search for Crucible reviews looks */
    int getMaxCruDaysSearch();

    boolean isWikiRenderingEnabled();

    /** @return whether reviews are found by searching their text for the issue key */
    boolean isTextCruSearch();

    /** @return whether reviews are found through the changesets of the issue */
    boolean isChangesetCruSearch();

    /** @return whether an issue's former keys (from before a move) are searched too */
    boolean isSearchForMovedIssues();
}
