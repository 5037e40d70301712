package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye;

import java.util.List;

import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeRepository;

/**
 * The repositories of the legacy FishEye instances and the keys of the Jira projects mapped to
 * them, as settings of each instance.
 */
public interface FishEyeRepositoryStore
{
    List<FishEyeRepository> getRepositoriesForInstance(int instanceId);

    /** @return the repositories of any instance mapped to the Jira project */
    List<FishEyeRepository> getRepositories(String projectKey);

    /** Adds a repository name to the instance's list. */
    void addRepository(String repositoryName, int instanceId);

    void associateProjectWithRepository(String projectKey, String repositoryName, int instanceId);

    /** @return whether a repository of any instance is mapped to the Jira project */
    boolean isMapped(String projectKey);
}
