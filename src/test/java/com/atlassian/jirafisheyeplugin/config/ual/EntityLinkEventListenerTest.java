/*
 * Checks EntityLinkEventListener against mocked collaborators. While an upgrade is running, its
 * handlers must touch none of them. When an entity link to a FishEye repository is added for a
 * Jira project, the listener must load the FishEye instance by the owning application link's id
 * and refresh that instance's repository and project lists. setUp recreates the mocks before each
 * test, and small helpers stub the application link, entity link, instance and project so the
 * listener can get from the event to the instance manager.
 */
package com.atlassian.jirafisheyeplugin.config.ual;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.application.fecru.FishEyeRepositoryEntityType;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.applinks.api.event.EntityLinkAddedEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jirafisheyeplugin.config.crucible.CrucibleProjectManager;
import com.atlassian.jirafisheyeplugin.config.crucible.CrucibleProjectStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceManager;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeRepositoryManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.upgrade.ual.event.UpgradeStartedEvent;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static java.util.UUID.randomUUID;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

/**
 * Tests that {@link EntityLinkEventListener} reacts properly to UAL events in various scenarios.
 */
public class EntityLinkEventListenerTest
{
	/**
	 * The listener's constructor receives five of these seven mocks; fishEyeManager and
	 * crucibleProjectStore are only checked for staying untouched.
	 */
	private @Mock
	EventPublisher eventPublisher;
	private @Mock
	FishEyeInstanceManager fishEyeInstanceManager;
	private @Mock
	FishEyeRepositoryManager fishEyeRepositoryManager;
	private @Mock
	CrucibleProjectManager crucibleProjectManager;
	private @Mock
	ProjectManager projectManager;
	private @Mock
	FishEyeManager fishEyeManager;
	private @Mock
	CrucibleProjectStore crucibleProjectStore;

	@Test
	public void listenerShouldBeDisabledDuringUpgrade() throws Exception
	{
		final EntityLinkEventListener entityLinkEventListener = entityLinkEventListener();
		// After onUpgradeStarted the handlers receive null events, so reading them would throw;
		// the check below also requires no call on any of the seven mocks.
		entityLinkEventListener.onUpgradeStarted(new UpgradeStartedEvent());
		entityLinkEventListener.onCreate(null);
		entityLinkEventListener.onDelete(null);

		verifyNoMoreInteractions(eventPublisher, fishEyeInstanceManager, fishEyeRepositoryManager, crucibleProjectManager, projectManager, fishEyeManager,
			crucibleProjectStore);
	}

	@Test
	public void onCreateShouldTryToRefreshTheListOfRepositoriesAndProjects() throws Exception
	{
		final EntityLinkEventListener listener = entityLinkEventListener();

		final ApplicationId feAppId = new ApplicationId(randomUUID().toString());
		final ApplicationLink feLink = createAppLink(feAppId, mock(FishEyeCrucibleApplicationType.class));
		// The instance reports isHasBeenInitialised as false, the state in which the refresh below
		// is expected.
		final FishEyeInstance feInstance = createFishEyeInstance(feAppId, false);

		final String jra = "jradev";
		final Project jraProject = createProject(jra);

		// A repository entity link keyed trunk on the FishEye application link; the listener can
		// only reach feInstance through getApplicationLink, then getId, then load.
		final EntityLink repoLink = createEntityLink(feLink, mock(FishEyeRepositoryEntityType.class), "trunk");

		// The event names the Jira project by key, so the project manager is stubbed to resolve
		// jradev to this project mock.
		when(projectManager.getProjectObjByKey(jra)).thenReturn(jraProject);
		when(fishEyeInstanceManager.load(feAppId)).thenReturn(feInstance);

		// The added event pairs the repository link with the local Jira project key and the Jira
		// project entity type class.
		listener.onCreate(new EntityLinkAddedEvent(repoLink, jra, JiraProjectEntityType.class));

		// Only the refresh is verified; any other calls the listener makes are allowed.
		verify(fishEyeInstanceManager).fetchRepositoryAndProjectLists(feInstance);
	}

	private EntityLink createEntityLink(final ApplicationLink feLink, final EntityType feRepoType, final String key)
	{
		// Stubs only the key, type and owning application link; every other getter returns the
		// Mockito default.
		final EntityLink repoLink = mock(EntityLink.class);
		when(repoLink.getKey()).thenReturn(key);
		when(repoLink.getType()).thenReturn(feRepoType);
		when(repoLink.getApplicationLink()).thenReturn(feLink);
		return repoLink;
	}

	@Before
	public void setUp() throws Exception
	{
		// Without this, the @Mock fields stay null and the listener would be built with null
		// collaborators.
		MockitoAnnotations.initMocks(this);
	}

	private ApplicationLink createAppLink(final ApplicationId feAppId, final FishEyeCrucibleApplicationType feAppType)
	{
		final ApplicationLink feLink = mock(ApplicationLink.class);
		when(feLink.getId()).thenReturn(feAppId);
		when(feLink.getType()).thenReturn(feAppType);
		return feLink;
	}

	private FishEyeInstance createFishEyeInstance(final ApplicationId feAppId, boolean hasBeenInitialised)
	{
		final FishEyeInstance feInstance = mock(FishEyeInstance.class);
		when(feInstance.getApplicationId()).thenReturn(feAppId);
		when(feInstance.isHasBeenInitialised()).thenReturn(hasBeenInitialised);
		return feInstance;
	}

	private EntityLinkEventListener entityLinkEventListener()
	{
		// The last three constructor arguments are null, so the handlers under test must complete
		// without them.
		return new EntityLinkEventListener(eventPublisher, fishEyeInstanceManager, fishEyeRepositoryManager, crucibleProjectManager, projectManager, null, null, null);
	}

	private Project createProject(String projectKey)
	{
		final Project jraProject = mock(Project.class);
		when(jraProject.getKey()).thenReturn(projectKey);
		return jraProject;
	}
}
