/*
 * Tests the legacy repository store with every constructor argument null except, in one test, a
 * mocked ProjectManager. One test overrides reloadRepositories so that it only records a flag,
 * then checks that onClearCache sets that flag. The other test stubs the key-to-project lookup and
 * expects isMapped to return false for that key.
 */
package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class TestFishEyeRepositoryStoreImpl
{

    private static final long JIRA_PROJECT_ID = 2345L;
    private static final String JIRA_PROJECT_KEY = "BLAB-1234";

    @Mock
    private ProjectManager mockProjectManager;

    @Before
    public void setUp()
    {
        MockitoAnnotations.initMocks(this);
    }

    @Test
    public void clearCacheEventShouldCauseRepositoryReload()
    {
        // An AtomicBoolean serves as a final holder that the anonymous subclass can change; a
        // plain local boolean could not be assigned from inside the inner class.
        final AtomicBoolean reloaded = new AtomicBoolean(false);

        // The test relies on the constructor accepting four nulls. Because of the override, the
        // reload records the call instead of doing real work.
        FishEyeRepositoryStoreImpl repoStore =
                new FishEyeRepositoryStoreImpl(null, null, null, null)
                {
                    @Override
                    public void reloadRepositories()
                    {
                        reloaded.set(true);
                    }
                };

        // We do not care what is handed in to the method
        repoStore.onClearCache(null);

        Assert.assertTrue("ClearCacheEvent should trigger a repository reload", reloaded.get());
    }

    @Test
    public void findingOutWhetherJiraProjectIsMappedShouldHandleProjectKeyRenames()
    {
        FishEyeRepositoryStoreImpl repoStore = new FishEyeRepositoryStoreImpl(null, null, null, mockProjectManager);
        Project mockProject = Mockito.mock(Project.class);

        // The project id is stubbed to 2345 and a lookup by "BLAB-1234" returns that project, so a
        // key lookup inside isMapped reaches an id.
        Mockito.when(mockProject.getId()).thenReturn(JIRA_PROJECT_ID);
        // Retrieving project based on the project key
        Mockito.when(mockProjectManager.getProjectObjByKey(JIRA_PROJECT_KEY)).thenReturn(mockProject);

        boolean isMapped = repoStore.isMapped(JIRA_PROJECT_KEY);
        // Expects false: the store is built with null collaborators apart from the project
        // manager, and no mapping is supplied for this key.
        org.junit.Assert.assertFalse(isMapped);
    }

}
