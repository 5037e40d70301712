package com.atlassian.jirafisheyeplugin.config.ual;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.application.fecru.FishEyeProjectEntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeRepositoryEntityType;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.applinks.api.event.EntityLinkAddedEvent;
import com.atlassian.applinks.api.event.EntityLinkDeletedEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.project.MockProject;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jirafisheyeplugin.config.crucible.CrucibleProjectManager;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceManager;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeRepositoryManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.upgrade.ual.event.UpgradeFinishedEvent;
import com.atlassian.jirafisheyeplugin.upgrade.ual.event.UpgradeStartedEvent;

import org.junit.Before;
import org.junit.Test;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

public class EntityLinkEventListenerMappingTest
{
    private final EventPublisher eventPublisher = mock(EventPublisher.class);
    private final FishEyeInstanceManager instanceManager = mock(FishEyeInstanceManager.class);
    private final FishEyeRepositoryManager repositoryManager = mock(FishEyeRepositoryManager.class);
    private final CrucibleProjectManager crucibleProjectManager = mock(CrucibleProjectManager.class);
    private final ProjectManager projectManager = mock(ProjectManager.class);
    private final ApplicationLink applicationLink = mock(ApplicationLink.class);
    private final FishEyeInstance instance = mock(FishEyeInstance.class);
    private final Project project = new MockProject(10L, "ALA");
    private final EntityLinkEventListener listener = new EntityLinkEventListener(eventPublisher, instanceManager,
            repositoryManager, crucibleProjectManager, projectManager, null, null, null);

    @Before
    public void setUp()
    {
        final ApplicationId applicationId = new ApplicationId("fe-1");
        when(applicationLink.getId()).thenReturn(applicationId);
        when(applicationLink.getType()).thenReturn(mock(FishEyeCrucibleApplicationType.class));
        when(instanceManager.load(applicationId)).thenReturn(instance);
        when(instance.isHasBeenInitialised()).thenReturn(true);
        when(projectManager.getProjectObjByKey("ALA")).thenReturn(project);
    }

    @Test
    public void repositoryAndCrucibleProjectLinksMapAndUnmapTheJiraProject()
    {
        final EntityLink repository = entityLink("repo", mock(FishEyeRepositoryEntityType.class));
        final EntityLink crucibleProject = entityLink("CR", mock(FishEyeProjectEntityType.class));

        listener.onCreate(new EntityLinkAddedEvent(repository, "ALA", JiraProjectEntityType.class));
        listener.onCreate(new EntityLinkAddedEvent(crucibleProject, "ALA", JiraProjectEntityType.class));
        listener.onDelete(new EntityLinkDeletedEvent(repository, "ALA", JiraProjectEntityType.class));

        verify(repositoryManager).mapProject(instance, "repo", project);
        verify(crucibleProjectManager).mapProject(instance, "CR", project);
        verify(repositoryManager).unmapProject(instance, "repo", project);
    }

    @Test
    public void listenerRegistersOnStartAndWorksAgainAfterTheUpgrade()
    {
        listener.onStart();
        verify(eventPublisher).register(listener);

        final EntityLink repository = entityLink("repo", mock(FishEyeRepositoryEntityType.class));
        listener.onUpgradeStarted(new UpgradeStartedEvent());
        listener.onCreate(new EntityLinkAddedEvent(repository, "ALA", JiraProjectEntityType.class));
        verifyNoInteractions(repositoryManager);

        listener.onUpgradeFinished(new UpgradeFinishedEvent());
        listener.onCreate(new EntityLinkAddedEvent(repository, "ALA", JiraProjectEntityType.class));
        verify(repositoryManager).mapProject(instance, "repo", project);
    }

    private EntityLink entityLink(String key, EntityType type)
    {
        final EntityLink link = mock(EntityLink.class);
        when(link.getKey()).thenReturn(key);
        when(link.getType()).thenReturn(type);
        when(link.getApplicationLink()).thenReturn(applicationLink);
        return link;
    }
}
