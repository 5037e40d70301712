package com.atlassian.jirafisheyeplugin.domain.workflow.condition;

import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ChangeSetManager;
import com.opensymphony.workflow.Condition;

/**
 * A workflow condition on the changesets or reviews of the issue in transition. The host makes it
 * with its no-arg constructor, so it finds the plug-in's components when it runs.
 */
public abstract class AbstractFishEyeCondition implements Condition
{
    /** The transient variable that holds the issue in transition. */
    private static final String ISSUE = "originalissueobject";

    protected Issue getIssue(Map transientVars)
    {
        return (Issue) transientVars.get(ISSUE);
    }

    protected ChangeSetManager getChangeSetManager()
    {
        return ComponentAccessor.getOSGiComponentInstanceOfType(ChangeSetManager.class);
    }

    protected ReviewManager getReviewManager()
    {
        return ComponentAccessor.getOSGiComponentInstanceOfType(ReviewManager.class);
    }
}
