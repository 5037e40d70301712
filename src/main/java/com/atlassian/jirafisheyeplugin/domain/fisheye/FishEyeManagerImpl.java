package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.event.ClearCacheEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.plugin.devstatus.api.DevStatusSupportedApplicationLinkService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.config.crucible.CrucibleProjectStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeRepositoryStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.RepositoryPathStore;
import com.atlassian.jirafisheyeplugin.upgrade.FishEyeUpgradeManager;
import com.atlassian.jirafisheyeplugin.util.ConfigUtil;
import com.atlassian.jirafisheyeplugin.util.FishEyeUtil;

/**
 * Answers from the configuration layer's stores, and reads the configuration again when the
 * caches are cleared.
 */
public class FishEyeManagerImpl implements FishEyeManager
{
    /** The feature that shows an issue's changesets on the FishEye tab instead of a summary. */
    static final String FISHEYE_TAB_FEATURE = "jira.plugin.fisheye.tab.enabled";

    private final PermissionManager permissionManager;
    private final IssueManager issueManager;
    private final FishEyeRepositoryStore fishEyeRepositoryStore;
    private final FishEyeInstanceStore fishEyeInstanceStore;
    private final ConfigUtil configUtil;
    private final RepositoryPathStore repositoryPathStore;
    private final CrucibleProjectStore crucibleProjectStore;
    private final FeatureManager featureManager;
    private final EventPublisher eventPublisher;

    /**
     * @param fishEyeConfig not used
     * @param refreshManager not used: it calls {@link #refreshConfig()}
     */
    public FishEyeManagerImpl(PermissionManager permissionManager, IssueManager issueManager, FishEyeRepositoryStore fishEyeRepositoryStore,
            FishEyeInstanceStore fishEyeInstanceStore, ConfigUtil configUtil, FishEyeConfig fishEyeConfig,
            RepositoryPathStore repositoryPathStore, CrucibleProjectStore crucibleProjectStore, RefreshManager refreshManager,
            FeatureManager featureManager, EventPublisher eventPublisher)
    {
        this.permissionManager = permissionManager;
        this.issueManager = issueManager;
        this.fishEyeRepositoryStore = fishEyeRepositoryStore;
        this.fishEyeInstanceStore = fishEyeInstanceStore;
        this.configUtil = configUtil;
        this.repositoryPathStore = repositoryPathStore;
        this.crucibleProjectStore = crucibleProjectStore;
        this.featureManager = featureManager;
        this.eventPublisher = eventPublisher;
    }

    /** Called by the host when it has enabled the plug-in: brings the stored data up to date first. */
    public void onStart()
    {
        doUpgrades(ComponentAccessor.getOSGiComponentInstanceOfType(FishEyeUpgradeManager.class));
        eventPublisher.register(this);
    }

    @EventListener
    public void onClearCache(ClearCacheEvent event)
    {
        refreshConfig();
    }

    /** @return whether there is a default instance: an application link to FishEye/Crucible */
    public boolean hasValidConfig()
    {
        return fishEyeInstanceStore.getDefaultFishEyeInstance() != null;
    }

    /** Brings the data stored by earlier versions up to date. */
    protected void doUpgrades(FishEyeUpgradeManager upgradeManager)
    {
        upgradeManager.doUpgrades();
    }

    /** The instances of the project's repositories, then the standalone Crucible instances. */
    public List<FishEyeInstance> getInstancesForProject(String projectKey)
    {
        final Set<FishEyeInstance> instances = new LinkedHashSet<FishEyeInstance>();
        for (FishEyeRepository repository : getRepositoriesForProject(projectKey))
        {
            instances.add(repository.getInstance());
        }
        instances.addAll(getCrucibleStandaloneInstances());
        return new ArrayList<FishEyeInstance>(instances);
    }

    /** The repositories the project links to; if it links to none, those of every instance. */
    public Collection<FishEyeRepository> getRepositoriesForProject(String projectKey)
    {
        final List<FishEyeRepository> linked = fishEyeRepositoryStore.getLinkedRepositories(projectKey);
        if (!linked.isEmpty())
        {
            return linked;
        }
        final List<FishEyeRepository> repositories = new ArrayList<FishEyeRepository>();
        for (FishEyeInstance instance : fishEyeInstanceStore.getAllFishEyeInstances())
        {
            repositories.addAll(fishEyeRepositoryStore.getRepositoriesForInstance(instance.getApplicationId()));
        }
        return repositories;
    }

    public boolean existsCrucibleStandaloneInstances()
    {
        return !getCrucibleStandaloneInstances().isEmpty();
    }

    public Collection<FishEyeInstance> getCrucibleStandaloneInstances()
    {
        final List<FishEyeInstance> instances = new ArrayList<FishEyeInstance>();
        for (FishEyeInstance instance : fishEyeInstanceStore.getAllFishEyeInstances())
        {
            if (instance.isCruStandalone())
            {
                instances.add(instance);
            }
        }
        return instances;
    }

    /**
     * @return whether a repository of the project is on a Crucible instance, the project is mapped
     *         to a Crucible project, or a standalone Crucible instance exists
     */
    public boolean isCrucibleEnabled(Project project)
    {
        return isAssociatedWithCrucible(project.getKey());
    }

    public boolean isAssociatedWithFishEye(String projectKey)
    {
        return !getRepositoriesForProject(projectKey).isEmpty();
    }

    /** @see #isCrucibleEnabled(Project) */
    public boolean isAssociatedWithCrucible(String projectKey)
    {
        for (FishEyeRepository repository : getRepositoriesForProject(projectKey))
        {
            if (repository.getInstance().isCru())
            {
                return true;
            }
        }
        for (FishEyeInstance instance : fishEyeInstanceStore.getAllFishEyeInstances())
        {
            if (crucibleProjectStore.getDefaultCrucibleProjectKey(projectKey, instance) != null)
            {
                return true;
            }
        }
        return existsCrucibleStandaloneInstances();
    }

    public String resolveFishEyeBaseUrl(Collection<FishEyeRepository> repositories)
    {
        String url = null;
        for (FishEyeRepository repository : repositories)
        {
            final String repositoryUrl = repository.getInstance().getUrl();
            if (url != null && !url.equals(repositoryUrl))
            {
                return getDefaultUrl();
            }
            url = repositoryUrl;
        }
        return url == null ? getDefaultUrl() : url;
    }

    private String getDefaultUrl()
    {
        final FishEyeInstance instance = fishEyeInstanceStore.getDefaultFishEyeInstance();
        return instance == null ? null : instance.getUrl();
    }

    /** @return true when the FishEye tab feature is on, or the host's development summary cannot use every FishEye/Crucible link */
    public boolean hasNoSummary()
    {
        if (featureManager.isEnabled(FISHEYE_TAB_FEATURE))
        {
            return true;
        }
        final DevStatusSupportedApplicationLinkService service = getDevStatusSupportedApplicationLinkService();
        return service == null || !service.hasApplicationTypeFull2LOSupport(FishEyeCrucibleApplicationType.class);
    }

    /** @return the host's service, which only some versions of the host have; null if it has none */
    protected DevStatusSupportedApplicationLinkService getDevStatusSupportedApplicationLinkService()
    {
        return ComponentAccessor.getOSGiComponentInstanceOfType(DevStatusSupportedApplicationLinkService.class);
    }

    /** A key that names no issue hides nothing. */
    public boolean filterByBrowseIssuePermission(Collection<Changeset> changesets, ApplicationUser user)
    {
        boolean removed = false;
        for (Iterator<Changeset> iterator = changesets.iterator(); iterator.hasNext();)
        {
            if (!mayBrowseAll(getIssueKeysFromString(iterator.next().getMsg()), user))
            {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    private boolean mayBrowseAll(Collection<String> issueKeys, ApplicationUser user)
    {
        for (String issueKey : issueKeys)
        {
            final Issue issue = issueManager.getIssueObject(issueKey);
            if (issue != null && !permissionManager.hasPermission(Permissions.BROWSE, issue, user))
            {
                return false;
            }
        }
        return true;
    }

    protected Collection<String> getIssueKeysFromString(String text)
    {
        return FishEyeUtil.getIssueKeys(text);
    }

    /** Reads the global settings, the repositories and their paths again. */
    public void refreshConfig()
    {
        configUtil.reloadProperties();
        fishEyeRepositoryStore.refresh();
        repositoryPathStore.reloadRepositoryPaths();
    }
}
