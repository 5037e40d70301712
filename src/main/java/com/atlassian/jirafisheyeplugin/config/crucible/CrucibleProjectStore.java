package com.atlassian.jirafisheyeplugin.config.crucible;

import com.atlassian.applinks.api.ApplicationId;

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
}
