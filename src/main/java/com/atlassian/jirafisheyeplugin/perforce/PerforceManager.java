package com.atlassian.jirafisheyeplugin.perforce;

import java.util.List;

import com.atlassian.jira.issue.Issue;

/**
 * The Perforce job of an issue, named by the issue's key, on the Perforce server of the issue's
 * project.
 */
public interface PerforceManager
{
    /** @return whether the issue's project has a valid Perforce configuration */
    boolean isValidConfig(Issue issue);

    /** @return whether the issue should have a job: its job switch field is on and its configuration valid */
    boolean requiresJob(Issue issue);

    /** Creates the issue's job, or updates it from the issue if it exists. */
    void createJob(Issue issue);

    /** Deletes the issue's job, if it has one. */
    void deleteJob(Issue issue);

    /** @return the jobs named by the keys the issue had before its current one */
    List<String> getOldJobs(Issue issue);
}
