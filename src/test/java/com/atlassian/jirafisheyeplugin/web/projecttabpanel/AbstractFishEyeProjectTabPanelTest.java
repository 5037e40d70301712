/*
 * Checks that AbstractFishEyeProjectTabPanel.projectTabPanelURI builds a browse URL whose project
 * key and selectedTab value are URL-encoded. The @Before method creates the Mockito mocks and
 * stubs the request-context factory to return a context whose canonical base URL is baseURL. The
 * test panel then overrides selectedTabKey and isShowPanel and feeds in URL-reserved characters.
 */
package com.atlassian.jirafisheyeplugin.web.projecttabpanel;

import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.plugin.webresource.WebResourceManager;

import java.net.URI;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class AbstractFishEyeProjectTabPanelTest {
    @Mock
    private JiraAuthenticationContext jiraAuthenticationContext;
    @Mock
    private VelocityRequestContextFactory velocityRequestContextFactory;
    @Mock
    private VelocityRequestContext velocityRequestContext;
    @Mock
    private SoftwareLicenseVerifier softwareLicenseVerifier;
    @Mock
    private WebResourceManager webResourceManager;

    private final String baseURL = "https://www1.example.com/";
    private final String reservedChars = ";/?:@&=+$, %";
    /**
     * Form-style encoding of reservedChars: each reserved character becomes %XX, the space becomes
     * "+" and "%" itself becomes %25.
     */
    private final String encodedReservedChars = "%3B%2F%3F%3A%40%26%3D%2B%24%2C+%25";

    @Test
    public void projectTabPanelUriShouldUrlEncodeProjectAndTabKeys() throws Exception {

        AbstractFishEyeProjectTabPanel panel = new AbstractFishEyeProjectTabPanel(jiraAuthenticationContext, velocityRequestContextFactory, softwareLicenseVerifier, webResourceManager) {
            @Override
            protected String selectedTabKey() {
                return reservedChars;
            }

            protected boolean isShowPanel(BrowseContext ctx) {
                return true;
            }
        };

        URI url = panel.projectTabPanelURI(reservedChars);

        // baseURL already ends in "/", so the expected URI contains "//browse/"; the same encoded
        // string is expected both in the path and in the selectedTab query value.
        Assert.assertThat(url, CoreMatchers.equalTo(URI.create(String.format("%s/browse/%s?selectedTab=%s", baseURL, encodedReservedChars, encodedReservedChars))));
    }

    @Before
    public void createMocks() throws Exception {
        // Must run before the stubs below, since it fills the @Mock fields they refer to.
        MockitoAnnotations.initMocks(this);

        Mockito.when(velocityRequestContext.getCanonicalBaseUrl()).thenReturn(baseURL);
        Mockito.when(velocityRequestContextFactory.getJiraVelocityRequestContext()).thenReturn(velocityRequestContext);
    }
}
