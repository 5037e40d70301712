/*
 * Pins the tab key that CrucibleProjectTabPanel reports through selectedTabKey. The @Before method
 * initialises every @Mock field before each test. The test passes mocks to the panel constructor
 * without stubbing any of them, so any call the constructor makes on them gets Mockito's default
 * answers. The assertion then compares the key to a fixed plugin-qualified string.
 */
package com.atlassian.jirafisheyeplugin.web.projecttabpanel.crucible;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewManager;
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

public class CrucibleProjectTabPanelTest {

    @Mock FishEyeManager fishEyeManager;
    @Mock ReviewManager reviewManager;
    @Mock IssueManager issueManager;
    @Mock FishEyeChartManager chartManager;
    @Mock JiraAuthenticationContext authenticationContext;
    @Mock WikiRendererBeanFactory wikiRendererBeanFactory;
    @Mock FishEyeConfig fishEyeConfig;
    @Mock WebResourceManager webResourceManager;
    @Mock ShowPanelHelper showPanelHelper;
    @Mock VelocityRequestContextFactory velocityRequestContextFactory;
    @Mock ErrorBeanUtils errorBeanUtils;
    @Mock private JiraAuthenticationContext jiraAuthenticationContext;
    @Mock private SoftwareLicenseVerifier softwareLicenseVerifier;

    @Test
    public void selectedTabKeyShouldNotChange() throws Exception {
        // Eleven collaborators are passed in constructor order; the authentication context handed
        // over is the authenticationContext field.
        CrucibleProjectTabPanel panel = new CrucibleProjectTabPanel(fishEyeManager,
                reviewManager, issueManager, authenticationContext, wikiRendererBeanFactory,
                fishEyeConfig, webResourceManager, showPanelHelper, velocityRequestContextFactory, errorBeanUtils, softwareLicenseVerifier);

        // The key is compared as an exact string, so any change to what selectedTabKey returns,
        // including the part before the colon, fails here.
        Assert.assertThat(panel.selectedTabKey(), CoreMatchers.equalTo("com.atlassian.jirafisheyeplugin:crucible-projectpanel"));
    }

    @Before
    public void setUp() throws Exception {
        // Without this call the @Mock fields stay null and the panel constructor would receive
        // nulls.
        MockitoAnnotations.initMocks(this);
    }
}
