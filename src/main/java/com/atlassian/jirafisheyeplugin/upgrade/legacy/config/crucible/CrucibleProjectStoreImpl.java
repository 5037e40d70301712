/*
 * Keeps the Crucible projects of each legacy instance, and the Jira project keys mapped to each of
 * them, as per-instance collections in FishEyeProperties. Finding a Jira project's default scans
 * the Crucible project list in stored order. Setting a default first strips the Jira keys from
 * every listed Crucible project, so each key ends up under only the new one.
 */
package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.crucible;

import java.util.List;

import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyePropertyKeys;

public class CrucibleProjectStoreImpl implements CrucibleProjectStore
{
    private final FishEyeProperties properties;

    public CrucibleProjectStoreImpl(FishEyeProperties properties)
    {
        this.properties = properties;
    }

    public String getDefaultCrucibleProjectKey(String jiraProjectKey, int instanceId)
    {
        // The first Crucible project in stored order whose mapped list holds the key wins; the
        // result is null when none does, including when the instance has no Crucible projects.
        for (String crucibleProjectKey : getCrucibleProjectKeys(instanceId))
        {
            if (getMappedCrucibleProjectKeys(crucibleProjectKey, instanceId).contains(jiraProjectKey))
            {
                return crucibleProjectKey;
            }
        }
        return null;
    }

    public List<String> getCrucibleProjectKeys(int instanceId)
    {
        return properties.getCollection(FishEyePropertyKeys.CRUCIBLE_PROJECT_LIST, instanceId);
    }

    public List<String> getMappedCrucibleProjectKeys(String crucibleProjectKey, int instanceId)
    {
        return properties.getCollection(FishEyePropertyKeys.crucibleProjectsKey(crucibleProjectKey), instanceId);
    }

    public void setDefaultCrucibleProject(List<String> jiraProjectKeys, String crucibleProjectKey, int instanceId)
    {
        final List<String> crucibleProjectKeys = getCrucibleProjectKeys(instanceId);
        for (String other : crucibleProjectKeys)
        {
            final List<String> mapped = getMappedCrucibleProjectKeys(other, instanceId);
            // removeAll reports whether anything was taken out, so only lists that held one of the
            // keys are written back; e.g. moving ABC from CR1 to CR2 rewrites only CR1's list
            // here.
            if (mapped.removeAll(jiraProjectKeys))
            {
                properties.setCollection(FishEyePropertyKeys.crucibleProjectsKey(other), instanceId, mapped);
            }
        }
        if (!crucibleProjectKeys.contains(crucibleProjectKey))
        {
            crucibleProjectKeys.add(crucibleProjectKey);
            properties.setCollection(FishEyePropertyKeys.CRUCIBLE_PROJECT_LIST, instanceId, crucibleProjectKeys);
        }
        // Read after the loop so that the target's list already lacks the keys removed above;
        // reading it earlier would add them a second time.
        final List<String> mapped = getMappedCrucibleProjectKeys(crucibleProjectKey, instanceId);
        mapped.addAll(jiraProjectKeys);
        properties.setCollection(FishEyePropertyKeys.crucibleProjectsKey(crucibleProjectKey), instanceId, mapped);
    }
}
