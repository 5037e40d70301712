package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;

/**
 * Makes legacy FishEye instances.
 */
public interface FishEyeInstanceManager
{
    /**
     * Stores a new instance for an application link that has none, associated with the link and
     * marked as upgraded.
     */
    FishEyeInstance create(ApplicationLink applicationLink);
}
