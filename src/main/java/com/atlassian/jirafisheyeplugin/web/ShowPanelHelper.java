package com.atlassian.jirafisheyeplugin.web;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;

/**
 * Decides whether the plug-in's issue and project tab panels show for a user.
 */
public interface ShowPanelHelper
{
    /** The panels: the FishEye (source) and the Crucible (reviews) tab of an issue or a project. */
    enum PageType
    {
        ISSUE_TAB_FE, ISSUE_TAB_CRU, PROJECT_TAB_FE, PROJECT_TAB_CRU
    }

    boolean showIssuePanel(Issue issue, ApplicationUser user, FishEyeManager fishEyeManager, FishEyeConfig fishEyeConfig,
            String projectKey, boolean hasValidConfig, PageType pageType);

    boolean showProjectPanel(BrowseContext context, Project project, FishEyeManager fishEyeManager, String projectKey,
            boolean hasValidConfig, PageType pageType);
}
