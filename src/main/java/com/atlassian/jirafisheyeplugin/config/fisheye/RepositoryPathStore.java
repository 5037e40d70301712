package com.atlassian.jirafisheyeplugin.config.fisheye;

import com.atlassian.jirafisheyeplugin.domain.fisheye.RepositoryPath;

/**
 * The path in a FishEye repository that each Jira project is associated with, if any.
 */
public interface RepositoryPathStore
{
    boolean hasRepositoryPath(String projectKey);

    /** @return the project's path, or null if it has none or there is no such project */
    RepositoryPath getRepositoryPath(String projectKey);

    /**
     * Associates the project with the path, which replaces its former one; null removes it. The
     * path's repository must be mapped to the project, or the path is lost at the next reload.
     */
    void setRepositoryPath(String projectKey, RepositoryPath path);

    /** Reads the paths again from the application links. */
    void reloadRepositoryPaths();
}
