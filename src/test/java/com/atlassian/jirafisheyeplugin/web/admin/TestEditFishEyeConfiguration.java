/*
 * Tests EditFishEyeConfiguration, the action that validates submitted FishEye settings and writes
 * changed ones to the properties store. createAction builds the action over Mockito mocks with a
 * fixed permission answer and overrides the methods that would need a live request: text lookup,
 * the logged-in user, the application link and redirects. setup must run first, since it
 * initialises the mocks that createAction stubs and grants the global license by default. The
 * tests cover permission and license refusal, error reporting, when validation errors appear, and
 * that a property write and cache refresh happen only when the stored value differs.
 */
package com.atlassian.jirafisheyeplugin.web.admin;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.mock.component.MockComponentWorker;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.config.crucible.CrucibleProjectStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeRepositoryStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.RepositoryPathStore;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstanceImpl;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalFullMigrator;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalUpgrader;
import com.atlassian.jirafisheyeplugin.web.admin.fields.ConfigFieldStore;
import com.atlassian.jirafisheyeplugin.web.admin.fields.ConfigFieldStoreImpl;
import com.atlassian.jirafisheyeplugin.web.renderer.UnlicensedSoftwareRenderer;

import java.nio.charset.Charset;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.junit.Assert.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class TestEditFishEyeConfiguration
{
    @Mock FishEyeManager fishEyeManager;
    @Mock FishEyeProperties fishEyeProperties;
    @Mock PermissionManager permissionManager;
    @Mock ProjectManager projectManager;

    /**
     * Rebuilt in each createAction call as a real ConfigFieldStoreImpl over the mocked properties,
     * so field parsing and validation run for real.
     */
    ConfigFieldStore configFieldStore;

    @Mock FishEyeInstanceStore instanceStore;
    @Mock FishEyeRepositoryStore repositoryStore;
    @Mock CrucibleProjectStore crucibleProjectStore;
    @Mock RepositoryPathStore repositoryPathStore;
    @Mock JiraAuthenticationContext authenticationContext;
    @Mock VelocityRequestContextFactory velocityRequestContextFactory;
    @Mock UalUpgrader ualUpgrader;
    @Mock EventPublisher eventPublisher;
    @Mock RefreshManager refreshManager;
    @Mock ApplicationLinkService applicationLinkService;
    @Mock FishEyeConfig fishEyeConfig;
    @Mock ApplicationId applicationId;
    @Mock ApplicationLink applicationLink;
    @Mock ApplicationUser user;
    @Mock UalFullMigrator ualFullMigrator;
    @Mock SoftwareLicenseVerifier softwareLicenseVerifier;
    @Mock UnlicensedSoftwareRenderer unlicensedSoftwareRenderer;


    private EditFishEyeConfiguration createAction(final boolean permissionCheckResult)
    {
        configFieldStore = new ConfigFieldStoreImpl(fishEyeProperties);

        // The instance store hands this instance back as the default one, so the action has a
        // configured instance to work with.
        final FishEyeInstance defaultInstance = new FishEyeInstanceImpl("test-instance",
                true, false,
                "http://foo.com", "http://foo.com/api", Charset.forName("UTF-8"), 0, 0, applicationId, true);

        when(instanceStore.getDefaultFishEyeInstance()).thenReturn(defaultInstance);

        // The cast to ApplicationUser selects the matching hasPermission overload; any user,
        // including the mock returned below, gets the given answer.
        when(permissionManager.hasPermission(eq(Permissions.ADMINISTER), (ApplicationUser) any())).thenReturn(permissionCheckResult);
        // Registers a mock component worker with the component accessor before the action is
        // created.
        new MockComponentWorker().init();

        return new EditFishEyeConfiguration(fishEyeManager, fishEyeProperties, permissionManager, projectManager, configFieldStore, instanceStore, repositoryStore, crucibleProjectStore, repositoryPathStore, authenticationContext, velocityRequestContextFactory, ualUpgrader, eventPublisher, refreshManager, applicationLinkService, fishEyeConfig, ualFullMigrator, softwareLicenseVerifier, unlicensedSoftwareRenderer){
            // getText echoes the key, so messages need no i18n resources.
            public String getText(String key)
            {
                return key;
            }

            public ApplicationUser getLoggedInUser() {
                return user;
            }

            protected ApplicationLink getApplicationLink()
            {
                return applicationLink;
            }

            // getRedirect hands back its default URL unchanged, which is why a successful save is
            // asserted as "ViewFishEyeConfig.jspa".
            public String getRedirect(final String defaultUrl) {
                return defaultUrl;
            }
        };
    }

    @Before
    public void setup() {

        // Mocks must be initialised here, before createAction stubs them; the license stub is a
        // default that single tests may override.
        MockitoAnnotations.initMocks(this);
        when(softwareLicenseVerifier.isAllowedForGlobalAdmins()).thenReturn(true);
    }

    @Test
    public void testPermissionsChecked() throws Exception
    {
        // With permission denied, both entry points return "securitybreach".
        final EditFishEyeConfiguration action = createAction(false);

        Assert.assertEquals("securitybreach", action.doDefault());
        Assert.assertEquals("securitybreach", action.doExecute());
    }

    @Test
    public void testErrorsAreReported() throws Exception
    {
        final EditFishEyeConfiguration action = createAction(true);

        // A pre-existing error plus a submitted form makes doExecute return "error" instead of
        // saving.
        action.addError("fake", "fake");
        action.setSubmitted(true);
        Assert.assertEquals("error", action.doExecute());
    }

    @Test
    public void testInvalidFieldProducesError()
    {
        final EditFishEyeConfiguration action = createAction(true);

        action.setApiTimeout("-1");

        // Invalid values are not reported until validation runs
        Assert.assertFalse(action.hasAnyErrors());
        action.doValidation();
        Assert.assertTrue(action.hasAnyErrors());
    }

    @Test
    public void testChangedPropertyIsStored() throws Exception
    {
        final EditFishEyeConfiguration action = createAction(true);

        // The stored value is stubbed after validation and before doExecute, so the comparison
        // with the submitted value happens in doExecute: stored "1233" and submitted "1234"
        // differ, so "1234" is written and all caches are refreshed.
        action.setMaxChangesetsIssue("1234");
        action.setSubmitted(true);
        action.doValidation();
        Assert.assertFalse(action.hasAnyErrors());

        when(fishEyeProperties.getString("fisheye.display.issue.maxchangesets")).thenReturn("1233");
        Assert.assertEquals("ViewFishEyeConfig.jspa", action.doExecute());
        verify(fishEyeProperties).setString("fisheye.display.issue.maxchangesets", "1234");
        verify(refreshManager).refreshAll();
    }

    @Test
    public void testUnchangedPropertyIsNotStored() throws Exception
    {
        final EditFishEyeConfiguration action = createAction(true);

        action.setMaxChangesetsIssue("1234");
        action.setSubmitted(true);
        action.doValidation();
        Assert.assertFalse(action.hasAnyErrors());

        // Stored and submitted values are both "1234", so no key is written and refreshAll is
        // never called.
        when(fishEyeProperties.getString("fisheye.display.issue.maxchangesets")).thenReturn("1234");
        Assert.assertEquals("ViewFishEyeConfig.jspa", action.doExecute());
        verify(fishEyeProperties, never()).setString((String) any(), (String) any());
        verify(refreshManager, never()).refreshAll();
    }

    /**
     * Overrides the default license stub from setup; even with permission granted the action
     * returns "unlicensed".
     */
    @Test
    public void testShouldPreventActionIfNoSoftwareLicense() throws Exception {
        //given
        when(softwareLicenseVerifier.isAllowedForGlobalAdmins()).thenReturn(false);

        //when
        String result = createAction(true).doExecute();

        //then
        assertThat(result, org.hamcrest.Matchers.equalTo("unlicensed"));
    }
}
