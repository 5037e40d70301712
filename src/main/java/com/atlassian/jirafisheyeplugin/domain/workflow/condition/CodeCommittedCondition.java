package com.atlassian.jirafisheyeplugin.domain.workflow.condition;

import java.util.Map;
import java.util.logging.Logger;

import com.atlassian.jira.issue.Issue;
import com.opensymphony.module.propertyset.PropertySet;

/**
 * Passes when whether the issue has changesets is what the argument {@link #IS_CODE_COMMITTED}
 * asks for: "true" needs code, "false" forbids it. Without the argument, code is forbidden.
 */
public class CodeCommittedCondition extends AbstractFishEyeCondition
{
    public static final String IS_CODE_COMMITTED = "isCodeCommitted";

    private static final Logger log = Logger.getLogger(CodeCommittedCondition.class.getName());

    public boolean passesCondition(Map transientVars, Map args, PropertySet ps)
    {
        final Issue issue = getIssue(transientVars);
        final boolean hasCode = !getChangeSetManager().getChangesetsForIssue(issue).getChangesets().isEmpty();
        final String isCodeCommitted = (String) args.get(IS_CODE_COMMITTED);
        if (isCodeCommitted == null)
        {
            log.warning("The code committed condition on " + issue.getKey() + " has no " + IS_CODE_COMMITTED + " argument: code is forbidden");
        }
        return hasCode == Boolean.parseBoolean(isCodeCommitted);
    }
}
