/*
 * Unit tests for FishEyeRepositoryStoreImpl that build it from Mockito mocks of its
 * application-link, entity-link, instance-store, project and refresh collaborators, then check its
 * lookups of repositories by Jira project key. Repository data reaches the store only through
 * stubbed link properties. A per-repository property named fisheye.rep.<key>.projects holds
 * comma-separated project IDs, and a fisheye.repository.list property names the repositories of an
 * application link. Two tests subclass the store to replace
 * getAllLinkedRepositoriesForJiraProjectKey or refresh, so one path can be checked on its own.
 */
package com.atlassian.jirafisheyeplugin.config.fisheye;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.application.fecru.FishEyeRepositoryEntityType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.config.properties.CollectionPropertyHelper;
import com.atlassian.jirafisheyeplugin.config.properties.converters.StringIdentityConverter;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstanceImpl;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepositoryImpl;
import com.google.common.collect.Iterables;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static com.google.common.collect.Lists.newArrayList;
import static java.lang.Boolean.TRUE;
import static java.nio.charset.Charset.defaultCharset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class TestFishEyeRepositoryStoreImpl {

    /**
     * Checks the name and the mapped project IDs in order. The IDs are copied into an ArrayList so
     * that list equality against Arrays.asList applies whatever collection getMappedProjectIds
     * returns; for example, expected 600, 601 matches [600, 601] but not [601, 600].
     */
    private static void assertRepo(FishEyeRepository repository, String expectedName, Long... expectedProjectIds) {
        assertEquals(expectedName, repository.getName());
        assertEquals(Arrays.asList(expectedProjectIds), new ArrayList(repository.getMappedProjectIds()));
    }

    private static ApplicationLink mockApplicationLink() {
        return mock(ApplicationLink.class);
    }

    private static EntityLink mockEntityLink(String key, ApplicationLink applicationLink) {
        // The key is also given as the Mockito mock name, so failure output shows which link is
        // involved; getKey and getApplicationLink are the only stubbed calls.
        EntityLink link = mock(EntityLink.class, key);
        when(link.getKey()).thenReturn(key);
        when(link.getApplicationLink()).thenReturn(applicationLink);
        return link;
    }

    /**
     * Project IDs written into the projects properties; 600 is also the ID returned by projectA,
     * the project the first test looks up.
     */
    private static final long PROJECT_A_ID = 600L;
    private static final long PROJECT_B_ID = 601L;
    private static final long PROJECT_C_ID = 602L;
    /**
     * ID and key used only by the mapped-project test, where the key is resolved through
     * ProjectManager.
     */
    private static final long JIRA_PROJECT_ID = 2345L;
    private static final String JIRA_PROJECT_KEY = "BLAB-1234";

    @Mock
    private ApplicationLinkService applicationLinkService;
    @Mock
    private EntityLinkService entityLinkService;
    @Mock
    private FishEyeInstanceStore fisheyeInstanceStore;
    @Mock
    private FishEyeProperties fishEyeProperties;
    @Mock
    private JiraAuthenticationContext jiraAuthenticationContext;
    @Mock
    private RefreshManager refreshManager;
    @Mock
    private Project projectA;

    @Mock
    private ProjectManager projectManager;

    @Before
    public void setUp() {
        // Populates every @Mock field with a fresh mock before each test, so stubbing from one
        // test never carries into another.
        MockitoAnnotations.initMocks(this);
    }

    @Test
    public void testGetAllLinkedRepositoriesForJiraProjectKey() {
        FishEyeRepositoryStoreImpl repoStore = new FishEyeRepositoryStoreImpl(entityLinkService, fishEyeProperties, fisheyeInstanceStore, jiraAuthenticationContext, refreshManager, applicationLinkService, projectManager);
        ApplicationLink applicationLink = mock(ApplicationLink.class);
        ApplicationId applicationId = new ApplicationId(UUID.randomUUID().toString());
        when(applicationLink.getId()).thenReturn(applicationId);

        // Both repositories hang off the same application link, so their project mappings are
        // separate properties of that one link, told apart by the entity-link key.
        EntityLink linka = mockEntityLink("repo-1", applicationLink);
        // The value is a comma-and-space separated string; the test expects it parsed into the IDs
        // 600 and 601 in that order.
        when(applicationLink.getProperty("fisheye.rep.repo-1.projects")).thenReturn(PROJECT_A_ID + ", " + PROJECT_B_ID);

        EntityLink linkb = mockEntityLink("repo-2", applicationLink);
        when(applicationLink.getProperty("fisheye.rep.repo-2.projects")).thenReturn(PROJECT_A_ID + ", " + PROJECT_C_ID);

        // Only projectA has entity links, and projectA is what ProjectManager returns for JPROJA
        // below, so the lookup is expected to go from key to Project to entity links.
        when(entityLinkService.getEntityLinks(projectA, FishEyeRepositoryEntityType.class)).thenReturn(newArrayList(linka, linkb));
        // The instance store is stubbed by the application link's ID, which ties both repositories
        // to the same FishEye instance.
        when(fisheyeInstanceStore.getFishEyeInstance(applicationId))
                .thenReturn(new FishEyeInstanceImpl("fisheye-instance", TRUE, false, "http://foo.bar", "http://foo.bar/api", defaultCharset(), 0, 0, applicationId, true));
        when(projectManager.getProjectObjByKey("JPROJA")).thenReturn(projectA);
        when(projectA.getId()).thenReturn(PROJECT_A_ID);

        // The iterator is copied into a list so the results can be indexed; the assertions expect
        // entity-link order, repo-1 then repo-2.
        List<FishEyeRepository> repos = newArrayList(repoStore.getAllLinkedRepositoriesForJiraProjectKey("JPROJA").iterator());

        assertEquals(2, repos.size());
        assertRepo(repos.get(0), "repo-1", PROJECT_A_ID, PROJECT_B_ID);
        assertRepo(repos.get(1), "repo-2", PROJECT_A_ID, PROJECT_C_ID);
    }

    @Test
    public void testGetRepositoriesForJiraProjectKey() throws Exception {
        // Setup
        ApplicationId applicationId = new ApplicationId(UUID.randomUUID().toString());
        final FishEyeInstance instance = new FishEyeInstanceImpl("fisheye-instance", TRUE, false, "http://foo.bar", "http://foo.bar/api", defaultCharset(), 0, 0, applicationId, true);

        ApplicationLink link = mockApplicationLink();
        when(link.getId()).thenReturn(applicationId);
        // The link is reachable both by listing all FishEye/Crucible links and by its ID.
        when(applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class)).thenReturn(Collections.singletonList(link));
        when(applicationLinkService.getApplicationLink(applicationId)).thenReturn(link);
        // The repository list is stored in the form CollectionPropertyHelper writes, here the
        // single entry repo-1.
        when(link.getProperty("fisheye.repository.list"))
                .thenReturn(CollectionPropertyHelper.fromCollection(Collections.singletonList("repo-1"), new StringIdentityConverter()));

        // Replacing the linked lookup with a fixed repo-1 mapped to 600 and 601 keeps
        // getRepositoriesForJiraProjectKey independent of entity links.
        FishEyeRepositoryStoreImpl repoStore = new FishEyeRepositoryStoreImpl(entityLinkService, fishEyeProperties, fisheyeInstanceStore, jiraAuthenticationContext, refreshManager, applicationLinkService, projectManager) {
            @Override
            protected Iterable<FishEyeRepository> getAllLinkedRepositoriesForJiraProjectKey(String jiraProjectKey) {
                return newArrayList(new FishEyeRepositoryImpl(instance, "repo-1",
                        newArrayList(PROJECT_A_ID, PROJECT_B_ID)));
            }
        };

        // Invocation
        Iterable<FishEyeRepository> repos = repoStore.getRepositoriesForJiraProjectKey("repo-1", "JPROJA");

        // Assertions
        assertEquals(1, Iterables.size(repos));
    }

    @Test
    public void testGetRepositoriesForJiraProjectKeyWhenNoneLinked() {
        // Setup
        ApplicationId applicationId = new ApplicationId(UUID.randomUUID().toString());
        new FishEyeInstanceImpl("fisheye-instance", TRUE, false, "http://foo.bar", "http://foo.bar/api",
                Charset.defaultCharset(), 0, 0, applicationId, true);
        // With the linked lookup returning nothing, the stubbed application-link properties are
        // the only source left, and the test still expects one repository.
        FishEyeRepositoryStoreImpl repoStore = new FishEyeRepositoryStoreImpl(entityLinkService, fishEyeProperties, fisheyeInstanceStore, jiraAuthenticationContext, refreshManager, applicationLinkService, projectManager) {
            @Override
            protected Iterable<FishEyeRepository> getAllLinkedRepositoriesForJiraProjectKey(String jiraProjectKey) {
                return newArrayList();
            }
        };

        // link-1 contains repo-1, which is mapped to projects 600 and 601
        ApplicationLink link1 = mockApplicationLink();
        // Here the list is a plain comma-and-space string, and only repo-1 has a projects
        // property.
        when(link1.getProperty("fisheye.repository.list")).thenReturn("repo-1, repo-2");
        when(link1.getProperty("fisheye.rep.repo-1.projects")).thenReturn(PROJECT_A_ID + ", " + PROJECT_B_ID);
        when(link1.getId()).thenReturn(applicationId);

        // link2 lists other repositories and has no ID or projects properties stubbed.
        ApplicationLink link2 = mockApplicationLink();
        when(link2.getProperty("fisheye.repository.list")).thenReturn("repo-3, repo-4");

        when(applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class)).thenReturn(newArrayList(link1, link2));

        // Invoke
        List<FishEyeRepository> repos = repoStore.getRepositoriesForJiraProjectKey("repo-1", "JPROJA");

        assertEquals(1, repos.size());
    }

    @Test
    public void clearCacheEventShouldCauseRefresh() {
        // A mutable holder that the anonymous subclass can set, since locals it captures must be
        // effectively final.
        final AtomicBoolean reloaded = new AtomicBoolean(false);

        final FishEyeRepositoryStoreImpl repoStore = new FishEyeRepositoryStoreImpl(entityLinkService, fishEyeProperties, fisheyeInstanceStore, jiraAuthenticationContext, refreshManager, applicationLinkService, projectManager) {
            public void refresh() {
                reloaded.set(true);
            }
        };
        // A null event is passed, so the test expects refresh to be called regardless of the
        // event's content.
        repoStore.onClearCache(null);
        assertTrue("ClearCacheEvent should trigger a repository reload", reloaded.get());
    }

    @Test
    public void findingOutWhetherJiraProjectIsMappedShouldHandleProjectKeyRenames() {
        final FishEyeRepositoryStoreImpl repoStore = new FishEyeRepositoryStoreImpl(entityLinkService, fishEyeProperties, fisheyeInstanceStore, jiraAuthenticationContext, refreshManager, applicationLinkService, projectManager);

        Project mockProject = mock(Project.class);
        when(mockProject.getId()).thenReturn(JIRA_PROJECT_ID);
        // The key BLAB-1234 resolves to a project with ID 2345; no mappings are stubbed for that
        // ID, so isMapped is expected to return false.
        when(projectManager.getProjectObjByKey(JIRA_PROJECT_KEY)).thenReturn(mockProject);

        boolean isMapped = repoStore.isMapped(JIRA_PROJECT_KEY);

        assertFalse(isMapped);
    }
}
