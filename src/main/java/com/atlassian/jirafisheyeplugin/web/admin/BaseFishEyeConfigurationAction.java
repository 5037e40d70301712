package com.atlassian.jirafisheyeplugin.web.admin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.config.crucible.CrucibleProjectStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceManager;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeRepositoryStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.RepositoryPathStore;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalFullMigrator;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalUpgrader;
import com.atlassian.jirafisheyeplugin.web.renderer.UnlicensedSoftwareRenderer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The base of the settings page: the stored settings and the FishEye instances with their
 * repositories, and the refresh of the repository and Crucible project lists cached from the
 * servers (refreshCache "Repository" or "Project" on the default command).
 */
public abstract class BaseFishEyeConfigurationAction extends BaseAdminAction
{
    static final String REFRESH_REPOSITORIES = "Repository";
    static final String REFRESH_PROJECTS = "Project";

    protected final FishEyeProperties fishEyeProperties;
    protected final FishEyeInstanceStore fishEyeInstanceStore;
    protected final FishEyeRepositoryStore fishEyeRepositoryStore;
    protected final RefreshManager refreshManager;
    protected final FishEyeInstanceManager fishEyeInstanceManager;
    private String refreshCache;
    private Map<String, String> settings;

    /**
     * @param projectManager not used
     * @param crucibleProjectStore not used
     * @param repositoryPathStore not used
     * @param fishEyeManager not used
     * @param velocityRequestContextFactory not used
     * @param ualUpgrader not used
     * @param eventPublisher not used
     * @param ualFullMigrator not used
     */
    public BaseFishEyeConfigurationAction(FishEyeProperties fishEyeProperties, PermissionManager permissionManager, ProjectManager projectManager,
            FishEyeInstanceStore fishEyeInstanceStore, FishEyeRepositoryStore fishEyeRepositoryStore, CrucibleProjectStore crucibleProjectStore,
            RepositoryPathStore repositoryPathStore, JiraAuthenticationContext authenticationContext, FishEyeManager fishEyeManager,
            VelocityRequestContextFactory velocityRequestContextFactory, UalUpgrader ualUpgrader, EventPublisher eventPublisher,
            RefreshManager refreshManager, FishEyeInstanceManager fishEyeInstanceManager, UalFullMigrator ualFullMigrator,
            SoftwareLicenseVerifier softwareLicenseVerifier, UnlicensedSoftwareRenderer unlicensedSoftwareRenderer)
    {
        super(authenticationContext, permissionManager, softwareLicenseVerifier, unlicensedSoftwareRenderer);
        this.fishEyeProperties = fishEyeProperties;
        this.fishEyeInstanceStore = fishEyeInstanceStore;
        this.fishEyeRepositoryStore = fishEyeRepositoryStore;
        this.refreshManager = refreshManager;
        this.fishEyeInstanceManager = fishEyeInstanceManager;
    }

    /** @param refreshCache "Repository" or "Project": the list to fetch again */
    public void setRefreshCache(String refreshCache)
    {
        this.refreshCache = refreshCache;
    }

    @Override
    public String doDefault() throws Exception
    {
        final Optional<String> refused = isActionAllowed(Optional.empty());
        if (refused.isPresent())
        {
            return refused.get();
        }
        loadProperties();
        if (REFRESH_PROJECTS.equals(refreshCache))
        {
            refreshProjectList();
        }
        else if (REFRESH_REPOSITORIES.equals(refreshCache))
        {
            refreshRepositoryList();
        }
        return SUCCESS;
    }

    /** Fetches the repository lists of every instance again from its server. */
    protected void refreshRepositoryList()
    {
        for (FishEyeInstance instance : fishEyeInstanceStore.getAllFishEyeInstances())
        {
            fishEyeInstanceManager.fetchRepositoryAndProjectLists(instance);
        }
        refreshManager.refreshAll();
    }

    /** Fetches the Crucible project lists of the Crucible instances again from their servers. */
    protected void refreshProjectList()
    {
        for (FishEyeInstance instance : fishEyeInstanceStore.getAllFishEyeInstances())
        {
            if (instance.isCru())
            {
                fishEyeInstanceManager.fetchRepositoryAndProjectLists(instance);
            }
        }
        refreshManager.refreshAll();
    }

    /** Reads the stored global settings, for the view. */
    protected void loadProperties()
    {
        settings = new LinkedHashMap<String, String>();
        for (String key : EditFishEyeConfiguration.GLOBAL_SETTINGS)
        {
            settings.put(key, fishEyeProperties.getString(key));
        }
    }

    /** @return each global setting's stored value (null if none is stored), by key */
    public Map<String, String> getSettings()
    {
        if (settings == null)
        {
            loadProperties();
        }
        return settings;
    }

    public List<FishEyeInstance> getInstances()
    {
        return fishEyeInstanceStore.getAllFishEyeInstances();
    }

    public List<FishEyeRepository> getRepositories(FishEyeInstance instance)
    {
        return fishEyeRepositoryStore.getRepositoriesForInstance(instance.getApplicationId());
    }
}
