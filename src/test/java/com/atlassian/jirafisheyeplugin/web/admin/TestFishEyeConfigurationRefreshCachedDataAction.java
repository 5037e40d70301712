/*
 * Checks the cache-refresh handling in doDefault of BaseFishEyeConfigurationAction: a refreshCache
 * value of "Project" or "Repository" refreshes just that list and returns "success". setUp builds
 * jMock proxies for the collaborators and an anonymous subclass whose refresh methods only set
 * flags, whose loadProperties does nothing and whose isActionAllowed answers from the
 * hasPermission field. The no-permission tests flip that field and expect "securitybreach" with
 * neither flag set, so the permission check runs before any refresh.
 */
package com.atlassian.jirafisheyeplugin.web.admin;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.config.crucible.CrucibleProjectStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeRepositoryStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.RepositoryPathStore;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalFullMigrator;

import java.util.Optional;

import org.jmock.Mock;
import org.mockito.Mockito;

/**
 * Test the refreshing of cached values.
 */
public class TestFishEyeConfigurationRefreshCachedDataAction extends AbstractFishEyePluginTest
{
    /**
     * Each jMock Mock is kept next to its proxy; the proxy is the object the action receives.
     */
    private Mock mockFishEyeManager;
    private FishEyeManager fishEyeManager;
    private Mock mockCrucibleProjectStore;
    private CrucibleProjectStore crucibleProjectStore;
    private Mock mockFishEyeInstanceStore;
    private FishEyeInstanceStore instanceStore;
    private Mock mockFishEyeRepositoryStore;
    private FishEyeRepositoryStore repositoryStore;
    private Mock mockPermissionManager;
    private PermissionManager permissionManager;
    private Mock mockJiraAuthenticationContext;
    private JiraAuthenticationContext authenticationContext;
    private BaseFishEyeConfigurationAction refreshCachedDataAction;
    /**
     * Set by the overridden refresh methods so each test can tell which refresh doDefault
     * triggered.
     */
    private boolean repoListRefreshed;
    private boolean projectListRefreshed;
    private Mock mockFisheyeProperties;
    private FishEyeProperties fisheyeProperties;
    private ProjectManager projectManager;
    private RepositoryPathStore repositoryPathStore;
    private Mock mockVelocityRequestContextFactory;
    private VelocityRequestContextFactory velocityRequestContextFactory;
    private Mock mockUser;
    /**
     * Returned by the getLoggedInUser override, so no authentication context lookup is needed.
     */
    private final ApplicationUser user = Mockito.mock(ApplicationUser.class);
    private Mock mockUalFullMigrator;
    private UalFullMigrator ualFullMigrator;
    /**
     * Passed to the constructor but never stubbed, since the isActionAllowed override decides
     * access.
     */
    private final SoftwareLicenseVerifier softwareLicenseVerifier = Mockito.mock(SoftwareLicenseVerifier.class);

    /**
     * Read each time isActionAllowed is called, so a test must change it before calling doDefault;
     * it starts as true.
     */
    private boolean hasPermission = true;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        mockFishEyeManager = new Mock(FishEyeManager.class);
        fishEyeManager = (FishEyeManager) mockFishEyeManager.proxy();
        mockFishEyeInstanceStore = new Mock(FishEyeInstanceStore.class);
        instanceStore = (FishEyeInstanceStore) mockFishEyeInstanceStore.proxy();
        mockFishEyeRepositoryStore = new Mock(FishEyeRepositoryStore.class);
        repositoryStore = (FishEyeRepositoryStore) mockFishEyeRepositoryStore.proxy();
        mockPermissionManager = new Mock(PermissionManager.class);
        permissionManager = (PermissionManager) mockPermissionManager.proxy();
        mockJiraAuthenticationContext = new Mock(JiraAuthenticationContext.class);
        authenticationContext = (JiraAuthenticationContext) mockJiraAuthenticationContext.proxy();
        mockCrucibleProjectStore = new Mock(CrucibleProjectStore.class);
        crucibleProjectStore = (CrucibleProjectStore) mockCrucibleProjectStore.proxy();

        // Reset before each test so the assertions reflect only refreshes triggered within that
        // test.
        repoListRefreshed = false;
        projectListRefreshed = false;

        mockVelocityRequestContextFactory = new Mock(VelocityRequestContextFactory.class);
        velocityRequestContextFactory = (VelocityRequestContextFactory) mockVelocityRequestContextFactory.proxy();

        mockUalFullMigrator = new Mock(UalFullMigrator.class);
        ualFullMigrator = (UalFullMigrator) mockUalFullMigrator.proxy();

        // Several constructor arguments are null; the overrides below replace user and text
        // lookup, both refreshes, property loading and the access decision, so the test controls
        // each of them.
        refreshCachedDataAction = new BaseFishEyeConfigurationAction(fisheyeProperties, permissionManager, projectManager, instanceStore,
                repositoryStore, crucibleProjectStore, repositoryPathStore, authenticationContext, fishEyeManager, velocityRequestContextFactory, null, null, null, null, ualFullMigrator, softwareLicenseVerifier, null)
        {
            public ApplicationUser getLoggedInUser() {return user;}
            public String getText(String key) { return key; }
            protected void refreshRepositoryList() { repoListRefreshed = true; }
            protected void refreshProjectList() { projectListRefreshed = true; }
            protected void loadProperties() { }
            // Stands in for the real license and permission check: an empty Optional allows the
            // action, otherwise the contained name is returned.
            protected Optional<String> isActionAllowed(Optional<Project> project) { return hasPermission ? Optional.empty() : Optional.of("securitybreach"); }
        };
    }

    public void testProjectListRefresh() throws Exception
    {
        refreshCachedDataAction.setRefreshCache("Project");
        final String result = refreshCachedDataAction.doDefault();
        assertEquals("success", result);
        assertTrue(projectListRefreshed);
        assertFalse(repoListRefreshed);
    }

    public void testProjectListRefreshNoPermission() throws Exception
    {
        // With permission off, doDefault returns "securitybreach" and the project refresh never
        // runs.
        hasPermission = false;
        refreshCachedDataAction.setRefreshCache("Project");
        final String result = refreshCachedDataAction.doDefault();
        assertEquals("securitybreach", result);
        assertFalse(projectListRefreshed);
        assertFalse(repoListRefreshed);
    }

    public void testRepoListRefresh() throws Exception
    {
        refreshCachedDataAction.setRefreshCache("Repository");
        final String result = refreshCachedDataAction.doDefault();
        assertEquals("success", result);
        assertFalse(projectListRefreshed);
        assertTrue(repoListRefreshed);
    }

    public void testRepoListRefreshNoPermission() throws Exception
    {
        // Same refusal for the repository branch: neither flag may be set.
        hasPermission = false;
        refreshCachedDataAction.setRefreshCache("Repository");
        final String result = refreshCachedDataAction.doDefault();
        assertEquals("securitybreach", result);
        assertFalse(projectListRefreshed);
        assertFalse(repoListRefreshed);
    }

}
