/*
 * Checks CrucibleReviewAction rendering: getHtml is expected to pass the review and a
 * JiraFisheyeEscapeTools instance to the descriptor's "viewreview" template, and
 * populateVelocityParams is expected to leave the map untouched. setUp proxies a concrete
 * descriptor subclass and overrides markUp to upper-case its input.
 */
package com.atlassian.jirafisheyeplugin.web.issuetabpanel.crucible;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptorImpl;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.util.JiraFisheyeEscapeTools;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.HashMap;
import java.util.Map;

import org.jmock.Mock;

public class TestCrucibleReviewAction extends AbstractFishEyePluginTest 
{
    Mock mockFishEyeConfig;
    FishEyeConfig fishEyeConfig;

    private Mock mockReview;
    private Review review;

    private Mock mockIssueTabPanelModuleDescriptor;
    private IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor;

    private CrucibleReviewAction crucibleReviewAction;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        mockFishEyeConfig = new Mock(FishEyeConfig.class);
        fishEyeConfig = (FishEyeConfig) mockFishEyeConfig.proxy();
        mockReview = new Mock(Review.class);
        review = (Review) mockReview.proxy();
        // jMock's mock(...) proxies the nested concrete descriptor class defined at the end of
        // this file, rather than the interface.
        mockIssueTabPanelModuleDescriptor = mock(TestIssueTabPanelModuleDescriptor.class);
        issueTabPanelModuleDescriptor = (IssueTabPanelModuleDescriptor) mockIssueTabPanelModuleDescriptor.proxy();
        crucibleReviewAction = new CrucibleReviewAction(review, issueTabPanelModuleDescriptor, fishEyeConfig, null) {
            protected String markUp(String text) {return text.toUpperCase();}
        };
    }

    public void testGetHtml() {
        // The expected parameter map has exactly two entries; the descriptor's "fakeHtml" result
        // is then returned as the action's HTML.
        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(false));
        mockIssueTabPanelModuleDescriptor.expects(once()).method("getHtml").with(
                eq("viewreview"),
                eq(EasyMap.build("review", review, "jfpTextutils", new JiraFisheyeEscapeTools())))
                .will(returnValue("fakeHtml"));
        assertEquals("fakeHtml", crucibleReviewAction.getHtml());
    }

    /**
     * Starting from an empty map, the size is still zero after the call, so the action adds no
     * parameters.
     */
    public void testPopulateVelocityParamsNotModified()
    {
        Map params = new HashMap();
        crucibleReviewAction.populateVelocityParams(params);
        assertEquals(0, params.size());
    }

    /**
     * Gives the descriptor proxy a public no-argument constructor, passing null and the legacy
     * module factory to the superclass.
     */
    public static class TestIssueTabPanelModuleDescriptor extends IssueTabPanelModuleDescriptorImpl {
        public TestIssueTabPanelModuleDescriptor() {
            super(null, ModuleFactory.LEGACY_MODULE_FACTORY);
        }
    }
}
