package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.crucible;

import java.util.List;

/**
 * The Crucible projects of the legacy FishEye instances and the Jira projects mapped to them, as
 * settings of each instance. A Jira project has at most one Crucible project on an instance: its
 * default.
 */
public interface CrucibleProjectStore
{
    /** @return the key of the Crucible project the Jira project is mapped to, or null */
    String getDefaultCrucibleProjectKey(String jiraProjectKey, int instanceId);

    List<String> getCrucibleProjectKeys(int instanceId);

    /** @return the keys of the Jira projects mapped to the Crucible project */
    List<String> getMappedCrucibleProjectKeys(String crucibleProjectKey, int instanceId);

    /** Maps the Jira projects to the Crucible project, in place of their former one. */
    void setDefaultCrucibleProject(List<String> jiraProjectKeys, String crucibleProjectKey, int instanceId);
}
