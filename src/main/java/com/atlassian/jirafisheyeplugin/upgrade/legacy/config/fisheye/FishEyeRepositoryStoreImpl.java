/*
 * Reads the legacy repository settings per instance and keeps an index from Jira project id to the
 * repositories mapped to that project. reloadRepositories rebuilds the index at start, on
 * ClearCacheEvent and after each write through addItem. Lookups by project key resolve the key to
 * a project and read only the index, never the settings. Writes go to the per-instance collections
 * and are skipped when the item is already there.
 */
package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.ClearCacheEvent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeRepositoryImpl;

/**
 * Reads the repositories from the legacy settings. The repositories of each Jira project are
 * held in memory by project id, so that a renamed project keeps them: read when the host starts
 * the plug-in ({@link #onStart()}), on {@link ClearCacheEvent} and after each change.
 */
public class FishEyeRepositoryStoreImpl implements FishEyeRepositoryStore
{
    private final FishEyeProperties properties;
    private final FishEyeInstanceStore fishEyeInstanceStore;
    private final EventPublisher eventPublisher;
    private final ProjectManager projectManager;
    /**
     * Keyed by project id, not key; a ConcurrentHashMap, so lookups can run while a reload
     * replaces entries.
     */
    private final Map<Long, List<FishEyeRepository>> repositoriesByProjectId = new ConcurrentHashMap<Long, List<FishEyeRepository>>();

    public FishEyeRepositoryStoreImpl(FishEyeProperties properties, FishEyeInstanceStore fishEyeInstanceStore,
            EventPublisher eventPublisher, ProjectManager projectManager)
    {
        this.properties = properties;
        this.fishEyeInstanceStore = fishEyeInstanceStore;
        this.eventPublisher = eventPublisher;
        this.projectManager = projectManager;
    }

    /** Called by the host when it has enabled the plug-in. */
    public void onStart()
    {
        // Registering is what lets onClearCache receive events; the index stays empty until this
        // first reload, so getRepositories returns empty lists before start.
        eventPublisher.register(this);
        reloadRepositories();
    }

    public List<FishEyeRepository> getRepositoriesForInstance(int instanceId)
    {
        // Fetched once and shared by every repository built here; it is null if the id is not in
        // the instance list.
        final FishEyeInstance instance = fishEyeInstanceStore.getFishEyeInstance(instanceId);
        final List<FishEyeRepository> repositories = new ArrayList<FishEyeRepository>();
        for (String name : properties.getCollection(FishEyePropertyKeys.REPOSITORY_LIST, instanceId))
        {
            repositories.add(new FishEyeRepositoryImpl(instance, name,
                    properties.getCollection(FishEyePropertyKeys.repositoryProjectsKey(name), instanceId)));
        }
        return repositories;
    }

    public List<FishEyeRepository> getRepositories(String projectKey)
    {
        final Project project = projectManager.getProjectObjByKey(projectKey);
        // An unknown project key and a project with no entry both end in an empty list, never
        // null.
        final List<FishEyeRepository> repositories = project == null ? null : repositoriesByProjectId.get(project.getId());
        return repositories == null ? Collections.<FishEyeRepository>emptyList() : repositories;
    }

    public void addRepository(String repositoryName, int instanceId)
    {
        addItem(FishEyePropertyKeys.REPOSITORY_LIST, instanceId, repositoryName);
    }

    public void associateProjectWithRepository(String projectKey, String repositoryName, int instanceId)
    {
        addItem(FishEyePropertyKeys.repositoryProjectsKey(repositoryName), instanceId, projectKey);
    }

    public boolean isMapped(String projectKey)
    {
        return !getRepositories(projectKey).isEmpty();
    }

    /** Reads again which repositories each Jira project is mapped to. */
    public void reloadRepositories()
    {
        final Map<Long, List<FishEyeRepository>> repositories = new ConcurrentHashMap<Long, List<FishEyeRepository>>();
        for (FishEyeInstance instance : fishEyeInstanceStore.getAllFishEyeInstances())
        {
            for (FishEyeRepository repository : getRepositoriesForInstance(instance.getId()))
            {
                // A repository is added once for each project key it lists; e.g. core on instance
                // 1 and web on instance 2 both mapping ABC give ABC's id the list [core, web].
                for (String projectKey : repository.getMappedProjectKeys())
                {
                    final Project project = projectManager.getProjectObjByKey(projectKey);
                    // Keys that no longer resolve to a project are skipped, so they drop out of
                    // the index.
                    if (project != null)
                    {
                        repositories.computeIfAbsent(project.getId(), id -> new ArrayList<FishEyeRepository>()).add(repository);
                    }
                }
            }
        }
        // Drops ids that now have no repositories, then replaces the rest, so a kept project's
        // entry is never missing from the map during the swap.
        repositoriesByProjectId.keySet().retainAll(repositories.keySet());
        repositoriesByProjectId.putAll(repositories);
    }

    @EventListener
    public void onClearCache(ClearCacheEvent event)
    {
        reloadRepositories();
    }

    private void addItem(String key, int instanceId, String item)
    {
        final List<String> items = properties.getCollection(key, instanceId);
        // An item already present causes no write and no reload.
        if (!items.contains(item))
        {
            items.add(item);
            properties.setCollection(key, instanceId, items);
            reloadRepositories();
        }
    }
}
