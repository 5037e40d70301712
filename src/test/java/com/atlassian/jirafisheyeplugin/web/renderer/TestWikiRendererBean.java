/*
 * Tests how a wiki renderer bean picks the issue whose render context it hands to the
 * RendererManager. Beans come from WikiRendererBeanFactoryForTests and are built from an issue,
 * from a project, or from nothing. setUp creates jMock proxies for the project, the issue, the
 * config and the issue manager. Each test must set its expectations and assign rendererManager
 * before calling beanFactory(), because the factory receives whatever that field holds at the
 * time. When a key resolves to an issue, a hand-written RendererManager checks the context's issue
 * key; otherwise a jMock renderer manager expects a null context.
 */
package com.atlassian.jirafisheyeplugin.web.renderer;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.renderers.FieldRenderContext;
import com.atlassian.jira.project.Project;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;

import java.util.List;

import junit.framework.TestCase;

import org.jmock.Mock;

public class TestWikiRendererBean extends AbstractFishEyePluginTest
{
    /**
     * This field is assigned per test rather than in setUp, because the tests need different
     * implementations.
     */
    RendererManager rendererManager;
    Mock mockIssueManager;
    IssueManager issueManager;
    Mock mockFishEyeConfig;
    FishEyeConfig fishEyeConfig;
    Mock mockProject;
    Project project;
    Mock mockIssue;
    MutableIssue issue;
    /**
     * Every stub renderer returns this, so each assertion shows that the call reached the stub.
     */
    private static final String DUMMY_RENDERED_CONTENT = "DUMMY RENDERED CONTENT";

    @Override
    protected void setUp() throws Exception
    {
        mockProject = new Mock(Project.class);
        project = (Project) mockProject.proxy();
        mockIssue = new Mock(MutableIssue.class);
        issue = (MutableIssue) mockIssue.proxy();
        mockFishEyeConfig = new Mock(FishEyeConfig.class);
        fishEyeConfig = (FishEyeConfig) mockFishEyeConfig.proxy();
        mockIssueManager = new Mock(IssueManager.class);
        issueManager = (IssueManager) mockIssueManager.proxy();
    }

    public void testResolveContextIssueSupplied()
    {
        // The issue is supplied directly, so no issue-manager lookup and no project key are
        // expected.
        setupExpectedRenderContext("TST-123", true, false);
        WikiRendererBean bean = beanFactory().constructBean(issue);
        String result = bean.render("Some text");
        assertEquals(DUMMY_RENDERED_CONTENT, result);
    }

    public void testResolveContextProjectSuppliedKeyPresentInText()
    {
        // The project returns ABC and the text contains ABC-123, so one issue lookup is expected.
        setupExpectedRenderContext("ABC-123", false, true);
        WikiRendererBean bean = beanFactory().constructBean(project);
        String result = bean.render("Some text containing ABC-123");
        assertEquals(DUMMY_RENDERED_CONTENT, result);
    }

    public void testResolveContextProjectSuppliedUseFirstMatchingKeyInText()
    {
        // Project CAT is used with a text holding SLR-782 first, then CAT-141 and later CAT-210.
        // The expected context issue is CAT-141.
        setupExpectedRenderContext("CAT-141", false, true);
        WikiRendererBean bean = beanFactory().constructBean(project);
        String result = bean.render("SLR-782, CAT-141: Some text containing CAT-210");
        assertEquals(DUMMY_RENDERED_CONTENT, result);
    }

    public void testResolveContextProjectSuppliedKeyNotPresentInText()
    {
        // The project key NOT matches nothing in the text, so no lookup is set up and the bean
        // must render without an issue.
        mockProject.expects(once()).method("getKey").will(returnValue("NOT"));
        Mock mockRendererManager = new Mock(RendererManager.class);
        rendererManager = (RendererManager) mockRendererManager.proxy();
        final String text = "Keyless text is without foresight";
        // The NULL constraint requires the third argument, the render context, to be null.
        mockRendererManager.expects(once()).method("getRenderedContent")
                .with(eq("atlassian-wiki-renderer"), eq(text), NULL)
                .will(returnValue(DUMMY_RENDERED_CONTENT));
        WikiRendererBean bean = beanFactory().constructBean(project);
        String result = bean.render("Keyless text is without foresight");
        assertEquals(DUMMY_RENDERED_CONTENT, result);
    }

    public void testResolveContextProjectNotSuppliedKeyPresentInText()
    {
        // No project is given, and the text holds KEY-87 before KEY-91. KEY-87 is the issue
        // expected in the context.
        setupExpectedRenderContext("KEY-87", false, false);
        final String text = "KEY-87 text is without foresight KEY-91";
        WikiRendererBean bean = beanFactory().constructBean();
        String result = bean.render(text);
        assertEquals(DUMMY_RENDERED_CONTENT, result);
    }

    public void testResolveContextProjectNotSuppliedKeyNotPresentInText()
    {
        Mock mockRendererManager = new Mock(RendererManager.class);
        rendererManager = (RendererManager) mockRendererManager.proxy();
        final String text = "Again keyless text disappoints";
        // With neither a project nor any key in the text, the renderer must receive a null
        // context.
        mockRendererManager.expects(once()).method("getRenderedContent")
                .with(eq("atlassian-wiki-renderer"), eq(text), NULL)
                .will(returnValue(DUMMY_RENDERED_CONTENT));
        WikiRendererBean bean = beanFactory().constructBean();
        String result = bean.render("Again keyless text disappoints");
        assertEquals(DUMMY_RENDERED_CONTENT, result);
    }

    private WikiRendererBeanFactory beanFactory()
    {
        // A new factory is built on each call, so it picks up the rendererManager that the current
        // test assigned.
        return new WikiRendererBeanFactoryForTests(rendererManager, fishEyeConfig, issueManager);
    }

    /**
     * If issueSupplied is false, one issue-manager lookup is expected, returning the issue mock.
     * If projectSupplied is true, the project returns the text before the first dash, so CAT-141
     * gives CAT. The issue mock returns issueKey once, for the renderer check below.
     */
    private void setupExpectedRenderContext(final String issueKey, boolean issueSupplied, boolean projectSupplied)
    {
        if (!issueSupplied)
            mockIssueManager.expects(once()).method("getIssueObject").will(returnValue(issue));
        if (projectSupplied)
            mockProject.expects(once()).method("getKey").will(returnValue(issueKey.split("-")[0]));
        mockIssue.expects(once()).method("getKey").will(returnValue(issueKey));
        // The renderer is hand-written, not a jMock proxy, so that it can open the
        // IssueRenderContext and compare its issue key. Its other methods just return null.
        rendererManager = new RendererManager()
        {
            public String getRenderedContent(String renderer, String content, IssueRenderContext issueRenderContext)
            {
                TestCase.assertEquals("atlassian-wiki-renderer", renderer);
                // This fails inside the render call if the bean resolved a different issue. A null
                // context throws here and also ends the test.
                TestCase.assertEquals(issueKey, issueRenderContext.getIssue().getKey());
                return DUMMY_RENDERED_CONTENT;
            }

            public List getAllActiveRenderers()
            {
                return null;
            }

            public JiraRendererPlugin getRendererForType(String type)
            {
                return null;
            }

            public JiraRendererPlugin getRendererForField(FieldLayoutItem fieldLayoutItem)
            {
                return null;
            }

            public String getRenderedContent(FieldLayoutItem fieldLayoutItem, Issue issue)
            {
                return null;
            }

            public String getRenderedContent(FieldRenderContext fieldRenderContext)
            {
                return null;
            }
        };
    }
}
