/*
 * Unit tests for RepositoryPathStoreImpl lookups of a repository path by Jira project key. Each
 * lookup test resolves the key PRODZEKT through the mocked ProjectManager to project ID 777, and
 * the result then depends on whether the package-visible jiraProjectIdToRepositoryPathMap holds an
 * entry for that ID. When the key is not stubbed, the mock returns null and the store is expected
 * to report no path. A separate test checks that a clear-cache event triggers
 * reloadRepositoryPaths.
 */
package com.atlassian.jirafisheyeplugin.config.fisheye;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.RepositoryPath;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;

import static junit.framework.Assert.assertTrue;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class TestRepositoryPathStoreImpl {

    /**
     * Field initializers run for each test instance, and JUnit 4 creates a new instance per test
     * method, so every test gets fresh mocks.
     */
    ApplicationLinkService applicationLinkServiceMock = mock(ApplicationLinkService.class);
    FishEyeRepositoryStore fishEyeRepositoryStoreMock = mock(FishEyeRepositoryStore.class);
    ProjectManager projectManagerMock = mock(ProjectManager.class);
    RefreshManager refreshManagerMock = mock(RefreshManager.class);

    /**
     * Built in setUp from the mocks above; tests seed its map directly before calling it.
     */
    RepositoryPathStoreImpl repositoryPathStore;

    @Before
    public void setUp() {
        repositoryPathStore = new RepositoryPathStoreImpl(applicationLinkServiceMock, fishEyeRepositoryStoreMock, projectManagerMock, refreshManagerMock);
    }

    @Test
    public void shouldReloadRepositoryPathsUponClearCacheEvent() {
        final AtomicBoolean reloaded = new AtomicBoolean();

        // All collaborators are null, so the test passes only if construction and onClearCache
        // need none of them beyond the overridden reload.
        final RepositoryPathStoreImpl store = new RepositoryPathStoreImpl(null, null, null, null) {
            public void reloadRepositoryPaths() {
                reloaded.set(true);
            }
        };
        // A null event is passed, and the reload is expected to run regardless.
        store.onClearCache(null);
        assertTrue("ClearCacheEvent should trigger a repository path reload", reloaded.get());
    }

    @Test
    public void testHasRepositoryPathWhenProjectWithKeyExistsAndRepositoryPathExists() {
        // setup
        final Project projectMock = mock(Project.class);
        when(projectMock.getId()).thenReturn(777L);
        when(projectManagerMock.getProjectObjByKey("PRODZEKT")).thenReturn(projectMock);

        // The map is keyed by project ID rather than key, so the entry must use 777 to match the
        // stubbed project.
        repositoryPathStore.jiraProjectIdToRepositoryPathMap.put(777L, mock(RepositoryPath.class));

        // invocation
        boolean result = repositoryPathStore.hasRepositoryPath("PRODZEKT");

        // assertions
        assertThat(result, equalTo(true));
    }

    @Test
    public void testHasRepositoryPathWhenProjectWithKeyExistsAndRepositoryPathDoesNotExist() {
        // setup
        final Project projectMock = mock(Project.class);
        when(projectMock.getId()).thenReturn(777L);
        when(projectManagerMock.getProjectObjByKey("PRODZEKT")).thenReturn(projectMock);

        // invocation
        boolean result = repositoryPathStore.hasRepositoryPath("PRODZEKT");

        // assertions
        assertThat(result, equalTo(false));
    }

    /**
     * getProjectObjByKey is unstubbed and returns null, so hasRepositoryPath is expected to answer
     * false rather than throw.
     */
    @Test
    public void testHasRepositoryPathWhenProjectWithKeyDoesNotExistsAndRepositoryPathDoesNotExist() {
        // invocation
        boolean result = repositoryPathStore.hasRepositoryPath("PRODZEKT");

        // assertions
        assertThat(result, equalTo(false));
    }

    @Test
    public void testGetRepositoryPathWhenProjectWithKeyExistsAndRepositoryPathExists() {
        // setup
        final Project projectMock = mock(Project.class);
        final RepositoryPath repositoryPathMock = mock(RepositoryPath.class);
        when(projectMock.getId()).thenReturn(777L);
        when(projectManagerMock.getProjectObjByKey("PRODZEKT")).thenReturn(projectMock);

        // The lookup is expected to return the very instance stored under 777.
        repositoryPathStore.jiraProjectIdToRepositoryPathMap.put(777L, repositoryPathMock);

        // invocation
        RepositoryPath result = repositoryPathStore.getRepositoryPath("PRODZEKT");

        // assertions
        assertThat(result, equalTo(repositoryPathMock));
    }

    /**
     * The project exists but the map has no entry for 777, so the result is expected to be null.
     */
    @Test
    public void testGetRepositoryPathWhenProjectWithKeyExistsAndRepositoryPathDoesNotExist() {
        // setup
        final Project projectMock = mock(Project.class);
        when(projectMock.getId()).thenReturn(777L);
        when(projectManagerMock.getProjectObjByKey("PRODZEKT")).thenReturn(projectMock);

        // invocation
        RepositoryPath result = repositoryPathStore.getRepositoryPath("PRODZEKT");

        // assertions
        assertThat(result, is(nullValue()));
    }

    /**
     * ProjectManager yields no project for the key, so the store is expected to return null
     * without consulting the map.
     */
    @Test
    public void testGetRepositoryPathWhenProjectWithKeyDoesNotExistsAndRepositoryPathDoesNotExist() {
        // invocation
        RepositoryPath result = repositoryPathStore.getRepositoryPath("PRODZEKT");

        // assertions
        assertThat(result, is(nullValue()));
    }
}
