package com.atlassian.jirafisheyeplugin.upgrade.ual;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.jirafisheyeplugin.upgrade.FishEyeUpgradeException;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;

/**
 * The steps of the upgrade of one legacy FishEye instance to an application link.
 */
public interface UalUpgradeHelper
{
    /**
     * Adds an application link to the instance's server, with its credentials, and the entity
     * links of the Jira projects mapped to its repositories and Crucible projects.
     */
    ApplicationLink addApplicationLink(FishEyeInstance instance) throws FishEyeUpgradeException;

    /**
     * Joins the instance to an existing link of its server: the link's entity links are copied
     * into the legacy settings, and the instance's mappings that have no entity link get one.
     */
    void mergeApplinksInstance(FishEyeInstance instance, ApplicationLink applicationLink);

    /** @return the id the server at the URL gives itself, or null if it gives none */
    ApplicationId getApplicationIdFromUrl(String url);
}
