/*
 * Declares lookups of the changesets for an issue, given as an object or by its key and project
 * key, and for a project.
 */
package com.atlassian.jirafisheyeplugin.domain.fisheye;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

/**
 * Finds the changesets of issues and projects.
 */
public interface ChangeSetManager
{
    ChangeSets getChangesetsForIssue(Issue issue);

    ChangeSets getChangesetsForIssue(String issueKey, String projectKey);

    ChangeSets getChangesetsForProject(Project project);
}
