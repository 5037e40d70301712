/*
 * Checks that the FishEye project tab panel reports one fixed selected-tab key. JUnit runs setUp
 * before the test, and setUp fills every annotated field with a Mockito mock. The panel is then
 * built from these mocks with no stubbing, and the test only reads a value back, so no mock is
 * stubbed or verified.
 */
package com.atlassian.jirafisheyeplugin.web.projecttabpanel.fisheye;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.RepositoryPathStore;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ChangeSetManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.web.ShowPanelHelper;
import com.atlassian.jirafisheyeplugin.web.charts.FishEyeChartManager;
import com.atlassian.jirafisheyeplugin.web.errorbeans.ErrorBeanUtils;
import com.atlassian.jirafisheyeplugin.web.renderer.WikiRendererBeanFactory;
import com.atlassian.plugin.webresource.WebResourceManager;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

public class FishEyeProjectTabPanelTest
{

    /**
     * These fields stay null until initMocks runs in setUp. Each one goes to the panel constructor
     * except issueManager, which the test declares but never passes.
     */
    @Mock
    FishEyeManager fishEyeManager;
    @Mock
    ChangeSetManager changeSetManager;
    @Mock
    ReviewManager reviewManager;
    @Mock
    FishEyeChartManager chartManager;
    @Mock
    ApplicationProperties applicationProperties;
    @Mock
    JiraAuthenticationContext authenticationContext;
    @Mock
    IssueManager issueManager;
    @Mock
    WikiRendererBeanFactory wikiRendererBeanFactory;
    @Mock
    RepositoryPathStore repositoryPathStore;
    @Mock
    FishEyeConfig fisheyeConfig;
    @Mock
    WebResourceManager webResourceManager;
    @Mock
    ShowPanelHelper showPanelHelper;
    @Mock
    VelocityRequestContextFactory velocityRequestContextFactory;
    @Mock
    ErrorBeanUtils errorBeanUtils;
    @Mock
    SoftwareLicenseVerifier softwareLicenseVerifier;

    @Test
    public void selectedTabKeyShouldNotChange() throws Exception
    {
        // Mocks that were never stubbed answer with defaults such as null, zero or false. This
        // test passes only if neither the constructor nor selectedTabKey needs a real answer from
        // them.
        FishEyeProjectTabPanel panel = new FishEyeProjectTabPanel(fishEyeManager, changeSetManager, reviewManager, chartManager, applicationProperties,
                authenticationContext, wikiRendererBeanFactory, repositoryPathStore,
                fisheyeConfig, webResourceManager, showPanelHelper, velocityRequestContextFactory, errorBeanUtils, softwareLicenseVerifier);
        // The key is compared as an exact string, so any change to the returned key fails this
        // test, including a change to the part before the colon.
        Assert.assertThat(panel.selectedTabKey(), CoreMatchers.equalTo("com.atlassian.jirafisheyeplugin:fisheye-projectpanel"));
    }

    @Before
    public void setUp() throws Exception
    {
        // This must run before each test. Without it every @Mock field is null, and the
        // constructor receives nulls.
        MockitoAnnotations.initMocks(this);
    }
}
