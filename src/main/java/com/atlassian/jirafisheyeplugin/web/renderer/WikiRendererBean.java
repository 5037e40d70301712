package com.atlassian.jirafisheyeplugin.web.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.project.Project;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.util.FishEyeUtil;

/**
 * Renders commit and review text with the host's wiki renderer, for the issue it was made for; or,
 * failing that, for the first issue the text names (of the project it was made for, if any).
 */
public class WikiRendererBean
{
    static final String WIKI_RENDERER = "atlassian-wiki-renderer";

    private final RendererManager rendererManager;
    private final IssueManager issueManager;
    private final FishEyeConfig fishEyeConfig;
    private Issue issue;
    private Project project;

    public WikiRendererBean(RendererManager rendererManager, IssueManager issueManager, FishEyeConfig fishEyeConfig)
    {
        this.rendererManager = rendererManager;
        this.issueManager = issueManager;
        this.fishEyeConfig = fishEyeConfig;
    }

    void setIssue(Issue issue)
    {
        this.issue = issue;
    }

    void setProject(Project project)
    {
        this.project = project;
    }

    public String render(String text)
    {
        return rendererManager.getRenderedContent(WIKI_RENDERER, text, resolveContext(text));
    }

    /** @return the context of the bean's issue, else of the first issue the text names; null if none */
    private IssueRenderContext resolveContext(String text)
    {
        if (issue != null)
        {
            return new IssueRenderContext(issue);
        }
        final List<String> keys = project != null ? resolveIssueKeys(text, project.getKey()) : resolveIssueKeys(text);
        if (keys.isEmpty())
        {
            return null;
        }
        final Issue named = issueManager.getIssueObject(keys.get(0));
        return named == null ? null : new IssueRenderContext(named);
    }

    /** @return the issue keys the text names, in order */
    List<String> resolveIssueKeys(String text)
    {
        return new ArrayList<String>(FishEyeUtil.getIssueKeys(text));
    }

    /** @return the keys of the project's issues that the text names, in order */
    List<String> resolveIssueKeys(String text, String projectKey)
    {
        final List<String> keys = new ArrayList<String>();
        final Matcher matcher = Pattern.compile(FishEyeUtil.makeProjectKeyRegex(projectKey)).matcher(text);
        while (matcher.find())
        {
            keys.add(matcher.group());
        }
        return keys;
    }
}
