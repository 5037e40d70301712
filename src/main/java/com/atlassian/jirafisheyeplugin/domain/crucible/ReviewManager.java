package com.atlassian.jirafisheyeplugin.domain.crucible;

import java.util.List;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

/**
 * Finds the Crucible reviews of issues, changesets and projects.
 */
public interface ReviewManager
{
    ReviewList getReviewsForIssue(Issue issue);

    ReviewList getReviewsForIssue(String issueKey, String projectKey);

    /** @return the reviews of a changeset; empty when it is unreviewed */
    List<Review> getReviewsForChangeset(String projectKey, String csid, String repositoryName);

    ReviewList getReviewsForProject(Project project, int days);
}
