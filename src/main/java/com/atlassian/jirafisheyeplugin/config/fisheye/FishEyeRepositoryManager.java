package com.atlassian.jirafisheyeplugin.config.fisheye;

import com.atlassian.jira.project.Project;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;

/**
 * Changes which Jira projects the repositories of a FishEye instance are mapped to.
 */
public interface FishEyeRepositoryManager
{
    /** Maps the repository of the instance to the Jira project. */
    void mapProject(FishEyeInstance instance, String repositoryName, Project project);

    /** Removes the mapping of the repository of the instance to the Jira project. */
    void unmapProject(FishEyeInstance instance, String repositoryName, Project project);
}
