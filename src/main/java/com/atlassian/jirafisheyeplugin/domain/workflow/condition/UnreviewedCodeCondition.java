/*
 * Fetches the issue's changesets, then asks the review manager about each one in turn and fails at
 * the first changeset without a review.
 */
package com.atlassian.jirafisheyeplugin.domain.workflow.condition;

import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Changeset;
import com.opensymphony.module.propertyset.PropertySet;

/**
 * Passes when every changeset of the issue has a Crucible review.
 */
public class UnreviewedCodeCondition extends AbstractFishEyeCondition
{
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps)
    {
        final Issue issue = getIssue(transientVars);
        for (Changeset changeset : getChangeSetManager().getChangesetsForIssue(issue).getChangesets())
        {
            // Reviews are looked up by the issue's project key together with the changeset's csid
            // and getRep value. An issue with no changesets passes.
            if (getReviewManager().getReviewsForChangeset(issue.getProjectObject().getKey(), changeset.getCsid(), changeset.getRep()).isEmpty())
            {
                return false;
            }
        }
        return true;
    }
}
