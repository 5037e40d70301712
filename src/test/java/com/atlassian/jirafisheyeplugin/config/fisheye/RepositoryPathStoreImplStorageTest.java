package com.atlassian.jirafisheyeplugin.config.fisheye;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.jira.project.MockProject;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstanceImpl;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepositoryImpl;
import com.atlassian.jirafisheyeplugin.domain.fisheye.RepositoryPath;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Paths are kept on the repository's application link, and read back from there for the
 * projects the repository is mapped to.
 */
public class RepositoryPathStoreImplStorageTest
{
    private final ApplicationId applicationId = new ApplicationId("fe-1");
    private final ApplicationLinkService applicationLinkService = mock(ApplicationLinkService.class);
    private final FishEyeRepositoryStore repositoryStore = mock(FishEyeRepositoryStore.class);
    private final ProjectManager projectManager = mock(ProjectManager.class);
    private final ApplicationLink link = mock(ApplicationLink.class);
    private final FishEyeRepository repository = new FishEyeRepositoryImpl(new FishEyeInstanceImpl("fe", false, false,
            "http://fe/", "http://fe/", StandardCharsets.UTF_8, 0, 0, applicationId, true), "repo", Arrays.asList(10L, 11L));
    private final RepositoryPathStoreImpl store = new RepositoryPathStoreImpl(applicationLinkService, repositoryStore,
            projectManager, null);

    @Before
    public void setUp() throws Exception
    {
        when(link.getId()).thenReturn(applicationId);
        when(applicationLinkService.getApplicationLink(applicationId)).thenReturn(link);
        when(applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class)).thenReturn(
                Collections.singletonList(link));
        when(repositoryStore.getRepositoriesForInstance(applicationId)).thenReturn(Collections.singletonList(repository));
        when(projectManager.getProjectObjByKey("ALA")).thenReturn(new MockProject(10L, "ALA"));
    }

    @Test
    public void reloadReadsThePathsOfTheMappedProjects()
    {
        when(link.getProperty("fisheye.rep.repo.path.10")).thenReturn("trunk/src");

        store.onStart();

        assertEquals(new RepositoryPath(repository, "trunk/src"), store.getRepositoryPath("ALA"));
        assertEquals(1, store.jiraProjectIdToRepositoryPathMap.size());
    }

    @Test
    public void settingAPathStoresItOnTheLinkAndNullRemovesIt()
    {
        final RepositoryPath path = new RepositoryPath(repository, "branches/my branch");
        store.setRepositoryPath("ALA", path);
        verify(link).putProperty("fisheye.rep.repo.path.10", "branches/my branch");
        assertEquals(path, store.getRepositoryPath("ALA"));
        assertEquals("http://fe/browse/repo/branches/my%20branch", path.toBrowseUrl());

        store.setRepositoryPath("ALA", null);
        verify(link).removeProperty("fisheye.rep.repo.path.10");
        assertFalse(store.hasRepositoryPath("ALA"));
    }
}
