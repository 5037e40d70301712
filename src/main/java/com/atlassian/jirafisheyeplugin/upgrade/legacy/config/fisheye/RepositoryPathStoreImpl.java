package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.event.api.EventListener;
import com.atlassian.jira.event.ClearCacheEvent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeRepository;

/**
 * The path in a repository that each Jira project was associated with, kept as a setting of the
 * repository's instance ({@link FishEyePropertyKeys#repositoryPathKey(String, String)}). The
 * paths are held in memory by project id until {@link #reloadRepositoryPaths()}.
 */
public class RepositoryPathStoreImpl
{
    private final FishEyeProperties properties;
    private final FishEyeRepositoryStore fishEyeRepositoryStore;
    private final ProjectManager projectManager;
    private final Map<Long, String> pathsByProjectId = new ConcurrentHashMap<Long, String>();

    public RepositoryPathStoreImpl(FishEyeProperties properties, FishEyeRepositoryStore fishEyeRepositoryStore,
            ProjectManager projectManager)
    {
        this.properties = properties;
        this.fishEyeRepositoryStore = fishEyeRepositoryStore;
        this.projectManager = projectManager;
    }

    /** @return the project's path in the first of its repositories that has one, or null */
    public String getRepositoryPath(String projectKey)
    {
        final Project project = projectManager.getProjectObjByKey(projectKey);
        if (project == null)
        {
            return null;
        }
        return pathsByProjectId.computeIfAbsent(project.getId(), id -> {
            for (FishEyeRepository repository : fishEyeRepositoryStore.getRepositories(projectKey))
            {
                final String path = properties.getString(FishEyePropertyKeys.repositoryPathKey(repository.getName(), projectKey),
                        repository.getInstance().getId());
                if (path != null)
                {
                    return path;
                }
            }
            return null;
        });
    }

    /** Drops the paths held, so that they are read again. */
    public void reloadRepositoryPaths()
    {
        pathsByProjectId.clear();
    }

    @EventListener
    public void onClearCache(ClearCacheEvent event)
    {
        reloadRepositoryPaths();
    }
}
