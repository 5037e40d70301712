package com.atlassian.jirafisheyeplugin.config.crucible;

import java.util.Collection;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;

/**
 * The Jira projects mapped to the Crucible projects of each FishEye/Crucible instance.
 */
public interface CrucibleProjectStore
{
    /**
     * @return the ids of the Jira projects mapped to the Crucible project on the instance of the
     *         application link with this id; empty if there is no such link
     */
    Iterable<Long> getJiraProjectsMappedToCrucibleProject(String crucibleProjectKey, ApplicationId applicationId);

    /**
     * @return the first of the instance's Crucible projects that the Jira project is mapped to;
     *         null if there is none
     */
    String getDefaultCrucibleProjectKey(String jiraProjectKey, FishEyeInstance instance);

    /** Keeps the keys of the Crucible projects of the instance of the application link with this id. */
    void storeCrucibleProjectKeys(ApplicationId applicationId, Collection<String> crucibleProjectKeys);
}
