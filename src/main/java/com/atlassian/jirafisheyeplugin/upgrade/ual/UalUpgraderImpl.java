/*
 * upgrade() runs in a fixed order of phases. First it indexes the current FishEye/Crucible links
 * in two maps, one by canonical RPC URL and one by id. It then walks the instances, setting aside
 * those not upgraded, deleting upgraded ones whose link is gone, and removing the surviving
 * upgraded ones' links from both maps. Next, addOrMergeToApplinks pairs the set-aside instances
 * with links. Whatever remains in the id map at the end gets a new legacy instance. The two maps
 * are the shared state, and remove keeps them in step. isNeeded tests similar conditions and
 * changes nothing.
 */
package com.atlassian.jirafisheyeplugin.upgrade.ual;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.jirafisheyeplugin.upgrade.FishEyeUpgradeException;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeInstanceManager;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyePropertyKeys;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.ual.ApplicationLinkIdMapper;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.upgrade.ual.util.CanonicalizeHelper;

/**
 * Pairs each legacy instance that is not upgraded with the FishEye/Crucible application link of
 * its server (the id the server gives itself, else the same canonical URL) and merges the two, or
 * adds a link for it. An upgraded instance whose link is gone is deleted; a link that no instance
 * was paired with gets a new legacy instance.
 */
public class UalUpgraderImpl implements UalUpgrader
{
    private final FishEyeProperties fishEyeProperties;
    private final ApplicationLinkService applicationLinkService;
    private final FishEyeInstanceStore fishEyeInstanceStore;
    private final UalUpgradeHelper ualUpgradeHelper;
    private final ApplicationLinkIdMapper applicationLinkIdMapper;
    private final FishEyeInstanceManager fishEyeInstanceManager;
    /**
     * This helper is created here rather than injected.
     */
    private final CanonicalizeHelper canonicalizeHelper = new CanonicalizeHelper();

    public UalUpgraderImpl(FishEyeProperties fishEyeProperties, ApplicationLinkService applicationLinkService,
            FishEyeInstanceStore fishEyeInstanceStore, UalUpgradeHelper ualUpgradeHelper, ApplicationLinkIdMapper applicationLinkIdMapper,
            FishEyeInstanceManager fishEyeInstanceManager)
    {
        this.fishEyeProperties = fishEyeProperties;
        this.applicationLinkService = applicationLinkService;
        this.fishEyeInstanceStore = fishEyeInstanceStore;
        this.ualUpgradeHelper = ualUpgradeHelper;
        this.applicationLinkIdMapper = applicationLinkIdMapper;
        this.fishEyeInstanceManager = fishEyeInstanceManager;
    }

    public boolean isNeeded()
    {
        for (ApplicationLink link : getFishEyeLinks())
        {
            // A FishEye link with no legacy instance id mapped to it is enough to make the upgrade
            // needed.
            if (applicationLinkIdMapper.fromApplicationId(link.getId()) == null)
            {
                return true;
            }
        }
        for (FishEyeInstance instance : fishEyeInstanceStore.getAllFishEyeInstances())
        {
            if (!isUpgraded(instance) || isStale(applicationLinkIdMapper.fromInstanceId(instance.getId())))
            {
                return true;
            }
        }
        return false;
    }

    public void upgrade() throws FishEyeUpgradeException
    {
        // Insertion order is kept, so new legacy instances are created at the end in the order the
        // links were listed.
        final Map<String, ApplicationLink> linksByUrl = new LinkedHashMap<String, ApplicationLink>();
        final Map<ApplicationId, ApplicationLink> linksById = new LinkedHashMap<ApplicationId, ApplicationLink>();
        for (ApplicationLink link : getFishEyeLinks())
        {
            linksByUrl.put(canonicalize(link.getRpcUrl().toString()), link);
            linksById.put(link.getId(), link);
        }
        final List<FishEyeInstance> toUpgrade = new ArrayList<FishEyeInstance>();
        // A copy is iterated because deleteFishEyeInstance changes the store inside the loop.
        for (FishEyeInstance instance : new ArrayList<FishEyeInstance>(fishEyeInstanceStore.getAllFishEyeInstances()))
        {
            if (!isUpgraded(instance))
            {
                toUpgrade.add(instance);
                continue;
            }
            ApplicationId applicationId = applicationLinkIdMapper.fromInstanceId(instance.getId());
            // Falls back to the id stored on the instance when the mapper has none.
            applicationId = applicationId == null ? instance.getApplicationId() : applicationId;
            if (isStale(applicationId))
            {
                fishEyeInstanceStore.deleteFishEyeInstance(instance);
            }
            else
            {
                // An upgraded instance keeps its link, so that link is taken out of both maps. If
                // the id is not among the FishEye links, get returns null and remove matches
                // nothing.
                remove(linksById.get(applicationId), linksByUrl, linksById);
            }
        }
        // Pairing runs only after upgraded instances have claimed their links, so a not-upgraded
        // instance cannot merge into a link already held by one.
        addOrMergeToApplinks(toUpgrade, linksByUrl, linksById);
        // Each link still unpaired at this point gets a new legacy instance.
        for (ApplicationLink link : new LinkedHashSet<ApplicationLink>(linksById.values()))
        {
            fishEyeInstanceManager.create(link);
        }
    }

    /**
     * Merges each instance into the link of its server, which leaves the maps, or adds a link for
     * it; then associates the instance with the link and marks it upgraded.
     *
     * @param linksByCanonicalUrl the links not paired yet, by the canonical form of their RPC URL
     * @param linksById the same links, by id
     */
    void addOrMergeToApplinks(List<FishEyeInstance> instances, Map<String, ApplicationLink> linksByCanonicalUrl,
            Map<ApplicationId, ApplicationLink> linksById) throws FishEyeUpgradeException
    {
        for (FishEyeInstance instance : instances)
        {
            // Pairing by the id the server reports is tried first. If the server cannot be reached
            // or the id matches no unpaired link, the canonical instance URL is tried. A URL that
            // cannot be canonicalized throws, stopping the loop with earlier instances already
            // upgraded.
            final ApplicationId serverId = ualUpgradeHelper.getApplicationIdFromUrl(instance.getUrl());
            ApplicationLink link = serverId == null ? null : linksById.get(serverId);
            if (link == null)
            {
                link = linksByCanonicalUrl.get(canonicalize(instance.getUrl()));
            }
            if (link != null)
            {
                ualUpgradeHelper.mergeApplinksInstance(instance, link);
                // The link leaves both maps once merged, so a second instance of the same server
                // cannot merge into it and goes to addApplicationLink instead.
                remove(link, linksByCanonicalUrl, linksById);
            }
            else
            {
                link = ualUpgradeHelper.addApplicationLink(instance);
            }
            // The association and the upgraded flag are written only after the merge or add
            // returns. If addApplicationLink throws, this instance stays not upgraded.
            applicationLinkIdMapper.associate(instance.getId(), link.getId());
            fishEyeInstanceStore.markInstanceUpgraded(instance);
        }
    }

    private boolean isUpgraded(FishEyeInstance instance)
    {
        return fishEyeProperties.getBoolean(FishEyePropertyKeys.UPGRADE_COMPLETED, instance.getId());
    }

    /** @return whether there is no link with this id */
    private boolean isStale(ApplicationId applicationId)
    {
        try
        {
            // A null id counts as stale. An upgraded instance with no id from either source is
            // therefore deleted by upgrade().
            return applicationId == null || applicationLinkService.getApplicationLink(applicationId) == null;
        }
        catch (TypeNotInstalledException e)
        {
            // A link whose type is not installed is also treated as gone.
            return true;
        }
    }

    private Iterable<ApplicationLink> getFishEyeLinks()
    {
        return applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class);
    }

    private String canonicalize(String url) throws FishEyeUpgradeException
    {
        try
        {
            return canonicalizeHelper.canonicalize(url);
        }
        catch (URISyntaxException e)
        {
            throw new FishEyeUpgradeException("Not a FishEye URL: " + url, e);
        }
    }

    private static void remove(ApplicationLink link, Map<String, ApplicationLink> linksByUrl, Map<ApplicationId, ApplicationLink> linksById)
    {
        // Entries are matched by identity, so every key that maps to the link is dropped from the
        // backing maps, including several URL keys. A null link removes nothing.
        linksByUrl.values().removeIf(l -> l == link);
        linksById.values().removeIf(l -> l == link);
    }
}
