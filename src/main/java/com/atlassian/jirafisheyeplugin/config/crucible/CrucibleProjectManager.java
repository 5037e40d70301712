package com.atlassian.jirafisheyeplugin.config.crucible;

import com.atlassian.jira.project.Project;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;

/**
 * Changes which Jira projects the Crucible projects of an instance are mapped to.
 */
public interface CrucibleProjectManager
{
    /** Maps the Crucible project of the instance to the Jira project. */
    void mapProject(FishEyeInstance instance, String crucibleProjectKey, Project project);

    /** Removes the mapping of the Crucible project of the instance to the Jira project. */
    void unmapProject(FishEyeInstance instance, String crucibleProjectKey, Project project);
}
