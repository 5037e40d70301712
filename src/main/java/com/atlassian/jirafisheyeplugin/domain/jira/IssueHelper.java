package com.atlassian.jirafisheyeplugin.domain.jira;

import java.util.Collection;

/**
 * Facts about Jira issues that the plug-in needs beyond the issue itself.
 */
public interface IssueHelper
{
    /** @return the keys the issue has had, e.g. before it moved to another project */
    Collection<String> getOldIssueKeys(Long issueId);
}
