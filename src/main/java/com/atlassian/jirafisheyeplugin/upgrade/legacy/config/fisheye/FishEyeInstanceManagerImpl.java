/*
 * Creates a legacy instance record for an application link: it picks an id, stores the instance's
 * details, then records the link id and the upgraded flag, each as its own setting under that id.
 */
package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.ual.ApplicationLinkIdMapper;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstanceImpl;

public class FishEyeInstanceManagerImpl implements FishEyeInstanceManager
{
    private final FishEyeInstanceStore fishEyeInstanceStore;
    private final ApplicationLinkIdMapper applicationLinkIdMapper;

    public FishEyeInstanceManagerImpl(FishEyeInstanceStore fishEyeInstanceStore, ApplicationLinkIdMapper applicationLinkIdMapper)
    {
        this.fishEyeInstanceStore = fishEyeInstanceStore;
        this.applicationLinkIdMapper = applicationLinkIdMapper;
    }

    /** The new instance takes the next free id, and the link's name and URLs. */
    public FishEyeInstance create(ApplicationLink applicationLink)
    {
        // The next free id is one past the largest in use, or 0 when there are none; e.g. ids 0
        // and 3 give 4, and the gap is left unfilled.
        int id = 0;
        for (FishEyeInstance instance : fishEyeInstanceStore.getAllFishEyeInstances())
        {
            id = Math.max(id, instance.getId() + 1);
        }
        final FishEyeInstance instance = new FishEyeInstanceImpl(id, applicationLink.getName(),
                String.valueOf(applicationLink.getDisplayUrl()), String.valueOf(applicationLink.getRpcUrl()), null, null,
                applicationLink.getId());
        fishEyeInstanceStore.storeFishEyeInstance(instance);
        // storeFishEyeInstance writes no link id, so the association is a separate setting written
        // here under the same instance id.
        applicationLinkIdMapper.associate(id, applicationLink.getId());
        fishEyeInstanceStore.markInstanceUpgraded(instance);
        return instance;
    }
}
