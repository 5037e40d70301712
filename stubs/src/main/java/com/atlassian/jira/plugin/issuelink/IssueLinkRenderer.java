/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.plugin.issuelink;

import java.util.Map;

import com.atlassian.jira.issue.link.RemoteIssueLink;

/**
 * Shows the remote links of one application type on an issue: the host renders the renderer's
 * view ("initial-view" resource of its module) with the context the renderer gives.
 */
public interface IssueLinkRenderer
{
    /** @return the view's context for the link, built on the host's context */
    Map<String, Object> getInitialContext(RemoteIssueLink remoteIssueLink, Map<String, Object> context);

    /** @return whether the link shows at all */
    boolean shouldDisplay(RemoteIssueLink remoteIssueLink);
}
