/*
 * Keeps each Jira project's FishEye repository path both in an in-memory map keyed by project id
 * and as a property on the application link of the path's repository. Reads turn the project key
 * into an id through ProjectManager and then consult only the map. setRepositoryPath changes the
 * link properties and the map together. reloadRepositoryPaths rebuilds the map from the properties
 * of every FishEye/Crucible link, for each project mapped to each of that link's repositories.
 * Writes and reloads are synchronized with each other, while reads use the concurrent map without
 * the lock. Reloads run at start and on every cache-clear event.
 */
package com.atlassian.jirafisheyeplugin.config.fisheye;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.event.api.EventListener;
import com.atlassian.jira.event.ClearCacheEvent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.domain.fisheye.RepositoryPath;

/**
 * Keeps a project's path as a property of the application link of the path's repository
 * ({@link FishEyePropertyKeys#repositoryPathKey(String, Long)}), for the projects the repository
 * is mapped to. The paths are held in memory by project id: read when the host starts the
 * plug-in ({@link #onStart()}) and again on {@link #reloadRepositoryPaths()}.
 */
public class RepositoryPathStoreImpl implements RepositoryPathStore
{
    private final ApplicationLinkService applicationLinkService;
    private final FishEyeRepositoryStore fishEyeRepositoryStore;
    private final ProjectManager projectManager;

    /**
     * A concurrent map lets hasRepositoryPath and getRepositoryPath read without taking the lock
     * held by setRepositoryPath and reloadRepositoryPaths. Because ConcurrentHashMap holds no null
     * values, containsKey and get always agree.
     */
    final Map<Long, RepositoryPath> jiraProjectIdToRepositoryPathMap = new ConcurrentHashMap<Long, RepositoryPath>();

    /**
     * @param refreshManager not used: it calls {@link #reloadRepositoryPaths()}
     */
    public RepositoryPathStoreImpl(ApplicationLinkService applicationLinkService, FishEyeRepositoryStore fishEyeRepositoryStore,
            ProjectManager projectManager, RefreshManager refreshManager)
    {
        this.applicationLinkService = applicationLinkService;
        this.fishEyeRepositoryStore = fishEyeRepositoryStore;
        this.projectManager = projectManager;
    }

    /** Called by the host when it has enabled the plug-in. */
    public void onStart()
    {
        reloadRepositoryPaths();
    }

    public boolean hasRepositoryPath(String projectKey)
    {
        // A null or unknown project key gives a null id, and the method then answers false without
        // consulting the map.
        final Long projectId = getProjectId(projectKey);
        return projectId != null && jiraProjectIdToRepositoryPathMap.containsKey(projectId);
    }

    public RepositoryPath getRepositoryPath(String projectKey)
    {
        final Long projectId = getProjectId(projectKey);
        // This returns null in two cases: the key names no project, or the project has no entry in
        // the map.
        return projectId == null ? null : jiraProjectIdToRepositoryPathMap.get(projectId);
    }

    /**
     * Synchronized so the remove-then-put sequence cannot interleave with a reload that clears and
     * refills the same map.
     */
    public synchronized void setRepositoryPath(String projectKey, RepositoryPath path)
    {
        final Long projectId = getProjectId(projectKey);
        if (projectId == null)
        {
            throw new IllegalArgumentException("No project with key " + projectKey);
        }
        // The former path is dropped first. If the exception below is thrown for the new path, the
        // project is left with no path either in memory or on the former link.
        final RepositoryPath former = jiraProjectIdToRepositoryPathMap.remove(projectId);
        if (former != null)
        {
            // The former property is removed from the former repository's link, which can differ
            // from the new path's link. If that link can no longer be resolved, only the in-memory
            // entry is dropped.
            final ApplicationLink link = getApplicationLink(former.getRepository());
            if (link != null)
            {
                link.removeProperty(FishEyePropertyKeys.repositoryPathKey(former.getRepository().getName(), projectId));
            }
        }
        if (path != null)
        {
            final ApplicationLink link = getApplicationLink(path.getRepository());
            if (link == null)
            {
                throw new IllegalArgumentException("No application link for the repository of " + path);
            }
            // A null path text is stored as "" because reload treats any present property as a
            // path. For example, a RepositoryPath with getPath() null is stored as "" and reloaded
            // as a RepositoryPath with path "".
            link.putProperty(FishEyePropertyKeys.repositoryPathKey(path.getRepository().getName(), projectId),
                    path.getPath() == null ? "" : path.getPath());
            // The map is updated only after the property has been written, so the map never holds
            // a path that putProperty did not get.
            jiraProjectIdToRepositoryPathMap.put(projectId, path);
        }
    }

    public synchronized void reloadRepositoryPaths()
    {
        // The new entries are collected in a separate map first. If reading links or repositories
        // throws, the current entries stay untouched.
        final Map<Long, RepositoryPath> paths = new HashMap<Long, RepositoryPath>();
        final Iterable<ApplicationLink> links = applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class);
        if (links != null)
        {
            for (ApplicationLink link : links)
            {
                // The repositories are looked up by the link's id. Projects not mapped to a
                // repository are never checked for a property under that repository's name.
                for (FishEyeRepository repository : fishEyeRepositoryStore.getRepositoriesForInstance(link.getId()))
                {
                    for (Long projectId : repository.getMappedProjectIds())
                    {
                        final Object path = link.getProperty(FishEyePropertyKeys.repositoryPathKey(repository.getName(), projectId));
                        if (path != null)
                        {
                            // If two repositories each hold a property for the same project id,
                            // the one iterated later overwrites the earlier entry.
                            paths.put(projectId, new RepositoryPath(repository, path.toString()));
                        }
                    }
                }
            }
        }
        jiraProjectIdToRepositoryPathMap.clear();
        jiraProjectIdToRepositoryPathMap.putAll(paths);
    }

    /**
     * A cache clear rereads every path from the application links, discarding whatever the map
     * held.
     */
    @EventListener
    public void onClearCache(ClearCacheEvent event)
    {
        reloadRepositoryPaths();
    }

    private Long getProjectId(String projectKey)
    {
        // A null key skips the ProjectManager lookup and yields a null id.
        final Project project = projectKey == null ? null : projectManager.getProjectObjByKey(projectKey);
        return project == null ? null : project.getId();
    }

    private ApplicationLink getApplicationLink(FishEyeRepository repository)
    {
        // A repository with no instance, or an instance with no application id, resolves to no
        // link. setRepositoryPath then throws for a new path and skips the property removal for a
        // former one.
        if (repository == null || repository.getInstance() == null)
        {
            return null;
        }
        final ApplicationId applicationId = repository.getInstance().getApplicationId();
        try
        {
            // When the link's type is not installed, the result is treated the same as when no
            // link exists.
            return applicationId == null ? null : applicationLinkService.getApplicationLink(applicationId);
        }
        catch (TypeNotInstalledException e)
        {
            return null;
        }
    }
}
