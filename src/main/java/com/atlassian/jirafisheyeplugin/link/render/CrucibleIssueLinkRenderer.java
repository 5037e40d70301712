/*
 * The host calls shouldDisplay to decide whether a remote link to a review is shown, and
 * getInitialContext for the values the view renders. Display looks up the link's issue and its
 * project. It then needs both the licence check for software users and the version-control
 * permission for the logged-in user.
 */
package com.atlassian.jirafisheyeplugin.link.render;

import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.plugin.issuelink.IssueLinkRenderer;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jirafisheyeplugin.config.PermissionChecker;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;

/**
 * Shows the links from an issue to Crucible reviews, only to users whom the Jira Software licence
 * covers and who may see the issue's version-control data.
 */
public class CrucibleIssueLinkRenderer implements IssueLinkRenderer
{
    private final PermissionChecker permissionChecker;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final IssueManager issueManager;
    private final SoftwareLicenseVerifier softwareLicenseVerifier;

    public CrucibleIssueLinkRenderer(PermissionChecker permissionChecker, JiraAuthenticationContext jiraAuthenticationContext,
            IssueManager issueManager, SoftwareLicenseVerifier softwareLicenseVerifier)
    {
        this.permissionChecker = permissionChecker;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.issueManager = issueManager;
        this.softwareLicenseVerifier = softwareLicenseVerifier;
    }

    /** The review's key, title, state and URL, for the view. */
    public Map<String, Object> getInitialContext(RemoteIssueLink remoteIssueLink, Map<String, Object> context)
    {
        // The host's context is copied, so the added keys do not change the caller's map. A key
        // already there under one of these names is overwritten.
        final Map<String, Object> initialContext = new HashMap<String, Object>(context);
        initialContext.put("reviewKey", remoteIssueLink.getTitle());
        initialContext.put("reviewTitle", remoteIssueLink.getSummary());
        initialContext.put("reviewState", remoteIssueLink.getStatusName());
        initialContext.put("reviewUrl", remoteIssueLink.getUrl());
        return initialContext;
    }

    public boolean shouldDisplay(RemoteIssueLink remoteIssueLink)
    {
        final Issue issue = issueManager.getIssueObject(remoteIssueLink.getIssueId());
        if (issue == null)
        {
            // A link whose issue id finds no issue is hidden, rather than failing later on a null
            // issue.
            return false;
        }
        final Project project = issue.getProjectObject();
        if (project == null)
        {
            // A missing project hides the link too, since the licence check needs a project.
            return false;
        }
        // This is null for an anonymous visitor, and it is passed on as is to both checks.
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        // The licence check runs first, and && skips the permission check when it fails.
        return softwareLicenseVerifier.isAllowedForSoftwareUsers(project, user) && permissionChecker.hasVersionControlPermissions(issue, user);
    }
}
