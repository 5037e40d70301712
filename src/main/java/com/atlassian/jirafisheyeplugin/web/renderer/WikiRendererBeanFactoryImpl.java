/*
 * Builds each WikiRendererBean from three host components that it takes once at construction and
 * shares with every bean it makes. The issue and project overloads start from the plain bean and
 * set one field each, so no bean they make carries both. When a bean renders, its issue is tried
 * before its project.
 */
package com.atlassian.jirafisheyeplugin.web.renderer;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;

public class WikiRendererBeanFactoryImpl implements WikiRendererBeanFactory
{
    protected final RendererManager rendererManager;
    protected final FishEyeConfig fisheyeConfig;
    protected final IssueManager issueManager;

    public WikiRendererBeanFactoryImpl(RendererManager rendererManager, FishEyeConfig fisheyeConfig, IssueManager issueManager)
    {
        this.rendererManager = rendererManager;
        this.fisheyeConfig = fisheyeConfig;
        this.issueManager = issueManager;
    }

    public WikiRendererBean constructBean()
    {
        // The bean's constructor takes the issue manager before the config, which is the reverse
        // of the order in this class's constructor.
        return new WikiRendererBean(rendererManager, issueManager, fisheyeConfig);
    }

    public WikiRendererBean constructBean(Issue issue)
    {
        final WikiRendererBean bean = constructBean();
        bean.setIssue(issue);
        return bean;
    }

    public WikiRendererBean constructBean(Project project)
    {
        final WikiRendererBean bean = constructBean();
        bean.setProject(project);
        return bean;
    }
}
