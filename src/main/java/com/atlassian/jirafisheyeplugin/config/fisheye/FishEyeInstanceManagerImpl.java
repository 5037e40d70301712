package com.atlassian.jirafisheyeplugin.config.fisheye;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.jirafisheyeplugin.config.crucible.CrucibleProjectStore;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstanceBuilder;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ServerInfo;
import com.atlassian.jirafisheyeplugin.rest.FishEyeRestApiManager;
import com.atlassian.jirafisheyeplugin.rest.command.RestCommand;
import com.atlassian.jirafisheyeplugin.rest.response.MultipleStringParser;
import com.atlassian.jirafisheyeplugin.rest.response.ServerInfoParser;

/**
 * Keeps the instances in the {@link FishEyeInstanceStore}, their repository names in the
 * {@link FishEyeRepositoryStore} and their Crucible project keys in the {@link CrucibleProjectStore},
 * as read from the servers. A server that cannot be reached leaves the instance without Crucible,
 * or not initialised, so that its lists are read again later.
 */
public class FishEyeInstanceManagerImpl implements FishEyeInstanceManager
{
    private static final String SERVER_INFO_PATH = "rest-service-fecru/server-v1";
    private static final String REPOSITORIES_PATH = "api/rest/repositories";
    private static final String CRUCIBLE_PROJECTS_PATH = "rest-service/projects-v1";

    private final FishEyeInstanceStore fishEyeInstanceStore;
    private final FishEyeRepositoryStore fishEyeRepositoryStore;
    private final FishEyeRestApiManager fishEyeRestApiManager;
    private final CrucibleProjectStore crucibleProjectStore;
    private final Map<ApplicationId, Integer> versionNumbers = new ConcurrentHashMap<ApplicationId, Integer>();

    public FishEyeInstanceManagerImpl(FishEyeInstanceStore fishEyeInstanceStore, FishEyeRepositoryStore fishEyeRepositoryStore,
            FishEyeRestApiManager fishEyeRestApiManager, CrucibleProjectStore crucibleProjectStore)
    {
        this.crucibleProjectStore = crucibleProjectStore;
        this.fishEyeInstanceStore = fishEyeInstanceStore;
        this.fishEyeRepositoryStore = fishEyeRepositoryStore;
        this.fishEyeRestApiManager = fishEyeRestApiManager;
    }

    /** Takes name and URLs from the link, and whether it runs Crucible from the server. */
    public FishEyeInstance create(ApplicationLink applicationLink)
    {
        final FishEyeInstance linked = fishEyeInstanceStore.getFishEyeInstance(applicationLink.getId());
        final ServerInfo serverInfo = fetchServerInfo(linked);
        final boolean cru = serverInfo != null && serverInfo.isCrucible();
        final FishEyeInstance instance = FishEyeInstanceBuilder.copyOf(linked).crucible(cru, cru && !serverInfo.isFishEye()).build();
        fishEyeInstanceStore.storeFishEyeInstance(instance);
        fetchRepositoryAndProjectLists(instance);
        return load(applicationLink.getId());
    }

    public FishEyeInstance load(ApplicationId applicationId)
    {
        return fishEyeInstanceStore.getFishEyeInstance(applicationId);
    }

    public void update(FishEyeInstance instance)
    {
        fishEyeInstanceStore.storeFishEyeInstance(instance);
        forget(instance);
    }

    /** The instance's settings are properties of its link, and go with it. */
    public void delete(FishEyeInstance instance)
    {
        forget(instance);
    }

    /** @return null if the server cannot be reached */
    public ServerInfo fetchServerInfo(ApplicationLink applicationLink)
    {
        return fetchServerInfo(load(applicationLink.getId()));
    }

    /** Marks the instance initialised once its repositories are stored. */
    public void fetchRepositoryAndProjectLists(FishEyeInstance instance)
    {
        final List<String> repositoryNames;
        final List<String> crucibleProjectKeys;
        try
        {
            repositoryNames = fishEyeRestApiManager.callFisheye(instance, new RestCommand(REPOSITORIES_PATH), new MultipleStringParser());
            crucibleProjectKeys = instance.isCru()
                    ? fishEyeRestApiManager.callFisheye(instance, new RestCommand(CRUCIBLE_PROJECTS_PATH), new MultipleStringParser())
                    : Collections.<String>emptyList();
        }
        catch (IOException e)
        {
            return;
        }
        fishEyeRepositoryStore.storeRepositoryNames(instance.getApplicationId(), repositoryNames);
        crucibleProjectStore.storeCrucibleProjectKeys(instance.getApplicationId(), crucibleProjectKeys);
        fishEyeInstanceStore.storeFishEyeInstance(FishEyeInstanceBuilder.copyOf(instance).initialised().build());
    }

    /** The number is kept until the instance is updated or deleted; one that cannot be read is not. */
    public int getVersionNumber(FishEyeInstance instance)
    {
        final Integer known = versionNumbers.get(instance.getApplicationId());
        if (known != null)
        {
            return known;
        }
        final ServerInfo serverInfo = fetchServerInfo(instance);
        if (serverInfo == null)
        {
            return 0;
        }
        final int versionNumber = ServerInfo.convertVersionStringToNumber(serverInfo.getReleaseNumber());
        versionNumbers.put(instance.getApplicationId(), versionNumber);
        return versionNumber;
    }

    private ServerInfo fetchServerInfo(FishEyeInstance instance)
    {
        try
        {
            final List<ServerInfo> serverInfo = fishEyeRestApiManager.callFisheye(instance, new RestCommand(SERVER_INFO_PATH),
                    new ServerInfoParser());
            return serverInfo.get(0);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** Drops what was read from the instance's server before. */
    private void forget(FishEyeInstance instance)
    {
        versionNumbers.remove(instance.getApplicationId());
        fishEyeRepositoryStore.refresh();
    }
}
