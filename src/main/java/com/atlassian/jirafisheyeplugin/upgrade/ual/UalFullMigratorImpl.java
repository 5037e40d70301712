package com.atlassian.jirafisheyeplugin.upgrade.ual;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.crucible.CrucibleProjectStore;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeRepositoryStore;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.ual.ApplicationLinkIdMapper;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;

/**
 * Puts the legacy settings of each upgraded instance ({@link FishEyePropertyEnumerator}) on the
 * FishEye/Crucible application link it was upgraded to, each under its own key; a missing
 * setting is put as null.
 */
public class UalFullMigratorImpl implements UalFullMigrator
{
    private final FishEyeInstanceStore fishEyeInstanceStore;
    private final FishEyeProperties fishEyeProperties;
    private final ApplicationLinkService applicationLinkService;
    private final ApplicationLinkIdMapper applicationLinkIdMapper;
    private final FishEyePropertyEnumerator fishEyePropertyEnumerator;

    /**
     * @param crucibleProjectStore not used: the upgrade's entity links carry the mappings
     * @param fishEyeRepositoryStore not used: likewise
     * @param entityLinkService not used
     * @param projectManager not used
     * @param currentInstanceStore not used: it reads the settings from the links
     * @param currentRepositoryStore not used: likewise
     * @param currentCrucibleProjectStore not used: likewise
     * @param refreshManager not used
     */
    public UalFullMigratorImpl(FishEyeInstanceStore fishEyeInstanceStore, FishEyeProperties fishEyeProperties,
            ApplicationLinkService applicationLinkService, ApplicationLinkIdMapper applicationLinkIdMapper,
            FishEyePropertyEnumerator fishEyePropertyEnumerator, CrucibleProjectStore crucibleProjectStore,
            FishEyeRepositoryStore fishEyeRepositoryStore, EntityLinkService entityLinkService, ProjectManager projectManager,
            com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStore currentInstanceStore,
            com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeRepositoryStore currentRepositoryStore,
            com.atlassian.jirafisheyeplugin.config.crucible.CrucibleProjectStore currentCrucibleProjectStore,
            RefreshManager refreshManager)
    {
        this.fishEyeInstanceStore = fishEyeInstanceStore;
        this.fishEyeProperties = fishEyeProperties;
        this.applicationLinkService = applicationLinkService;
        this.applicationLinkIdMapper = applicationLinkIdMapper;
        this.fishEyePropertyEnumerator = fishEyePropertyEnumerator;
    }

    public void migrate()
    {
        for (ApplicationLink link : applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class))
        {
            final Integer instanceId = applicationLinkIdMapper.fromApplicationId(link.getId());
            final FishEyeInstance instance = instanceId == null ? null : fishEyeInstanceStore.getFishEyeInstance(instanceId);
            if (instance != null)
            {
                for (MigrationInstanceProperty property : fishEyePropertyEnumerator.getPropertiesFor(instance))
                {
                    link.putProperty(property.getKey(), property.getValue(fishEyeProperties, instance));
                }
            }
        }
    }
}
