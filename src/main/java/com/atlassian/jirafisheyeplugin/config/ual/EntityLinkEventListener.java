/*
 * Turns entity-link additions and removals into project mappings; both handlers skip events while
 * the upgrade runs and otherwise call updateMapping with a linked flag. updateMapping returns
 * early unless the local entity is a Jira project, the entity link's application link is
 * FishEye/Crucible, the local key names an existing project and an instance is stored for the
 * link's id. It then dispatches on the remote entity type. A repository goes to
 * FishEyeRepositoryManager and a FishEye project goes to CrucibleProjectManager, with the entity
 * link's key naming the remote entity on that instance. Last, any instance not yet initialised has
 * its repository and project lists fetched, whether the event added or removed a link.
 */
package com.atlassian.jirafisheyeplugin.config.ual;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.application.fecru.FishEyeProjectEntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeRepositoryEntityType;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.applinks.api.event.EntityLinkAddedEvent;
import com.atlassian.applinks.api.event.EntityLinkDeletedEvent;
import com.atlassian.applinks.api.event.EntityLinkEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jirafisheyeplugin.config.crucible.CrucibleProjectManager;
import com.atlassian.jirafisheyeplugin.config.crucible.CrucibleProjectStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceManager;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeRepositoryManager;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeRepositoryStore;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;

/**
 * Maps a Jira project to a FishEye repository or a Crucible project when an entity link joins
 * them, and removes the mapping when the link goes. An instance whose lists have never been read
 * has them read then. Other entity links are ignored.
 */
public class EntityLinkEventListener extends UpgradeAwareListener
{
    /**
     * These four collaborators are the only ones held; the event publisher is passed up to
     * UpgradeAwareListener, which registers this listener.
     */
    private final FishEyeInstanceManager fishEyeInstanceManager;
    private final FishEyeRepositoryManager fishEyeRepositoryManager;
    private final CrucibleProjectManager crucibleProjectManager;
    private final ProjectManager projectManager;

    /**
     * @param fishEyeManager not used
     * @param crucibleProjectStore not used
     * @param fishEyeRepositoryStore not used
     */
    public EntityLinkEventListener(EventPublisher eventPublisher, FishEyeInstanceManager fishEyeInstanceManager,
            FishEyeRepositoryManager fishEyeRepositoryManager, CrucibleProjectManager crucibleProjectManager,
            ProjectManager projectManager, FishEyeManager fishEyeManager, CrucibleProjectStore crucibleProjectStore,
            FishEyeRepositoryStore fishEyeRepositoryStore)
    {
        super(eventPublisher);
        this.fishEyeInstanceManager = fishEyeInstanceManager;
        this.fishEyeRepositoryManager = fishEyeRepositoryManager;
        this.crucibleProjectManager = crucibleProjectManager;
        this.projectManager = projectManager;
    }

    @EventListener
    public void onCreate(EntityLinkAddedEvent event)
    {
        if (!isUpgradeRunning())
        {
            updateMapping(event, true);
        }
    }

    @EventListener
    public void onDelete(EntityLinkDeletedEvent event)
    {
        if (!isUpgradeRunning())
        {
            updateMapping(event, false);
        }
    }

    private void updateMapping(EntityLinkEvent event, boolean linked)
    {
        final EntityLink entityLink = event.getEntityLink();
        // isAssignableFrom also accepts subclasses of the Jira project entity type. A null local
        // type or a null entity link ends processing with no change.
        if (event.getLocalType() == null || !JiraProjectEntityType.class.isAssignableFrom(event.getLocalType()) || entityLink == null)
        {
            return;
        }
        final ApplicationLink applicationLink = entityLink.getApplicationLink();
        // Entity links that belong to other application types end here, and so does an entity link
        // with no application link.
        if (applicationLink == null || !(applicationLink.getType() instanceof FishEyeCrucibleApplicationType))
        {
            return;
        }
        // The local key is looked up as a Jira project key. The instance is loaded by the
        // application link's id, so a link with no stored instance changes nothing.
        final Project project = projectManager.getProjectObjByKey(event.getLocalKey());
        final FishEyeInstance instance = fishEyeInstanceManager.load(applicationLink.getId());
        if (project == null || instance == null)
        {
            return;
        }
        if (entityLink.getType() instanceof FishEyeRepositoryEntityType)
        {
            if (linked)
            {
                // For a repository entity link, the entity link's key is passed as the
                // repository's identifier on that instance.
                fishEyeRepositoryManager.mapProject(instance, entityLink.getKey(), project);
            }
            else
            {
                fishEyeRepositoryManager.unmapProject(instance, entityLink.getKey(), project);
            }
        }
        else if (entityLink.getType() instanceof FishEyeProjectEntityType)
        {
            if (linked)
            {
                // A FishEye project entity is mapped as a Crucible project, again identified by
                // the entity link's key.
                crucibleProjectManager.mapProject(instance, entityLink.getKey(), project);
            }
            else
            {
                crucibleProjectManager.unmapProject(instance, entityLink.getKey(), project);
            }
        }
        // This check is reached for every event that passes the guards, including deletions and
        // entity types matched by neither branch above. Whenever the loaded instance reports it is
        // not initialised, its lists are fetched.
        if (!instance.isHasBeenInitialised())
        {
            fishEyeInstanceManager.fetchRepositoryAndProjectLists(instance);
        }
    }
}
