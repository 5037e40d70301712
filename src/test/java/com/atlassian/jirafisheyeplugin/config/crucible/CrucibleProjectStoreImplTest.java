/*
 * Checks that mapping a Crucible project to JIRA project ids follows a renamed JIRA project. For
 * Crucible project CR, the application link holds a comma-separated list of JIRA keys under
 * fisheye.crucible.CR.projects, and each key must resolve through ProjectManager to a project id.
 * Mocks are created by initMocks in setUp, while the three MockProject fields are plain objects
 * built with the test instance.
 */
package com.atlassian.jirafisheyeplugin.config.crucible;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.jira.project.MockProject;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeProperties;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class CrucibleProjectStoreImplTest {
    private static final String PROJECT_A_KEY = "ALA";
    private static final String PROJECT_B_KEY = "BETTY";
    private static final String PROJECT_C_KEY = "CHARLIE";
    private static final long PROJECT_A_ID = 1L;
    private static final long PROJECT_B_ID = 2L;
    private static final long PROJECT_C_ID = 3L;

    /**
     * Builds an EntityLink mock whose Mockito name is the key, so failure output identifies it. It
     * answers getKey and getApplicationLink with the given values.
     */
    private static EntityLink mockEntityLink(String key, ApplicationLink applicationLink) {
        EntityLink link = Mockito.mock(EntityLink.class, key);
        Mockito.when(link.getKey()).thenReturn(key);
        Mockito.when(link.getApplicationLink()).thenReturn(applicationLink);
        return link;
    }

    @Mock
    private ApplicationLinkService applicationLinkService;
    @Mock
    private FishEyeProperties fishEyeProperties;
    @Mock
    private JiraAuthenticationContext jiraAuthenticationContext;
    private Project projectA = new MockProject(PROJECT_A_ID, PROJECT_A_KEY);
    private Project projectB = new MockProject(PROJECT_B_ID, PROJECT_B_KEY);
    private Project projectC = new MockProject(PROJECT_C_ID, PROJECT_C_KEY);
    @Mock
    private ProjectManager projectManager;
    @Mock
    private RefreshManager refreshManager;

    @Before
    public void setUp() {
        MockitoAnnotations.initMocks(this);
    }

    @Test
    public void testGetJiraProjectsMappedToCrucibleProjectForRenamedProject() throws TypeNotInstalledException {
        ApplicationLink applicationLink = Mockito.mock(ApplicationLink.class);
        ApplicationId applicationId = new ApplicationId(UUID.randomUUID().toString());
        Mockito.when(applicationLink.getId()).thenReturn(applicationId);
        // The service returns this same mock for the random id, so a lookup of the link by id
        // reaches the stubbed properties.
        Mockito.when(applicationLinkService.getApplicationLink(applicationId)).thenReturn(applicationLink);

        // There is a space after the comma, so the value must be split so that the second key is
        // exactly BETTY. A lookup of " BETTY" would match no stub and return null.
        Mockito.when(applicationLink.getProperty("fisheye.crucible.CR.projects")).thenReturn("ALA, BETTY");
        Mockito.when(projectManager.getProjectObjByKey("ALA")).thenReturn(projectA);
        Mockito.when(projectManager.getProjectObjByKey("BETTY")).thenReturn(projectC);  // old key still resolves to the renamed project C

        // CHARLIE is not in the stored list. The stub reflects project C's current key, and the
        // expected result still holds only the two listed keys' ids.
        Mockito.when(projectManager.getProjectObjByKey("CHARLIE")).thenReturn(projectC);

        CrucibleProjectStoreImpl crucibleProjectStore = new CrucibleProjectStoreImpl(applicationLinkService,
                fishEyeProperties, projectManager, jiraAuthenticationContext);
        Iterable<Long> result = crucibleProjectStore.getJiraProjectsMappedToCrucibleProject("CR", applicationId);
        List<Long> projectIds = Lists.newArrayList(result.iterator());
        // Exactly two ids are expected, in any order. ALA gives 1, and the old key BETTY gives 3
        // through project C, not project B's id 2.
        Assert.assertThat(projectIds, Matchers.containsInAnyOrder(PROJECT_A_ID, PROJECT_C_ID));
    }

}
