/*
 * Stores and looks up the application link id of each legacy instance as the per-instance
 * APPLICATION_ID setting, the same setting FishEyeInstanceStoreImpl reads into an instance; the
 * reverse lookup scans all instances.
 */
package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.ual;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyePropertyKeys;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;

/**
 * Keeps the link's id as a setting of the instance ({@link FishEyePropertyKeys#APPLICATION_ID}).
 */
public class ApplicationLinkIdMapperImpl implements ApplicationLinkIdMapper
{
    private final FishEyeProperties properties;
    private final FishEyeInstanceStore fishEyeInstanceStore;

    public ApplicationLinkIdMapperImpl(FishEyeProperties properties, FishEyeInstanceStore fishEyeInstanceStore)
    {
        this.properties = properties;
        this.fishEyeInstanceStore = fishEyeInstanceStore;
    }

    public Integer fromApplicationId(ApplicationId applicationId)
    {
        // The scan follows list order: the first instance whose stored link id equals the argument
        // wins, and null means none matched.
        for (FishEyeInstance instance : fishEyeInstanceStore.getAllFishEyeInstances())
        {
            if (applicationId.equals(fromInstanceId(instance.getId())))
            {
                return instance.getId();
            }
        }
        return null;
    }

    public ApplicationId fromInstanceId(int instanceId)
    {
        final String applicationId = properties.getString(FishEyePropertyKeys.APPLICATION_ID, instanceId);
        // The setting holds the id's text; when it is absent, the instance was never associated.
        return applicationId == null ? null : new ApplicationId(applicationId);
    }

    public void associate(int instanceId, ApplicationId applicationId)
    {
        // Writes the id's text, overwriting any earlier link, without checking that the instance
        // is in the list.
        properties.setString(FishEyePropertyKeys.APPLICATION_ID, instanceId, applicationId.get());
    }
}
