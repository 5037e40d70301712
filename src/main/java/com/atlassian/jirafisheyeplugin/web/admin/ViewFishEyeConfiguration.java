/*
 * Shows the FishEye settings page. The constructor takes every collaborator only to hand it on to
 * the base configuration action, and execution asks the base class's isActionAllowed check for a
 * result. If that check returns a result name, the action returns it in place of SUCCESS. The
 * settings view is reached only when the check comes back empty.
 */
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
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalFullMigrator;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalUpgrader;
import com.atlassian.jirafisheyeplugin.web.renderer.UnlicensedSoftwareRenderer;

import java.util.Optional;

/**
 * The settings page: the view reads the settings and instances from the action.
 */
public class ViewFishEyeConfiguration extends BaseFishEyeConfigurationAction
{
    /**
     * This class keeps no state of its own, so a change to the base constructor's parameters must
     * be copied here in the same order.
     */
    public ViewFishEyeConfiguration(FishEyeProperties fishEyeProperties, PermissionManager permissionManager, ProjectManager projectManager,
            FishEyeInstanceStore fishEyeInstanceStore, FishEyeRepositoryStore fishEyeRepositoryStore, CrucibleProjectStore crucibleProjectStore,
            RepositoryPathStore repositoryPathStore, JiraAuthenticationContext authenticationContext, FishEyeManager fishEyeManager,
            VelocityRequestContextFactory velocityRequestContextFactory, UalUpgrader ualUpgrader, EventPublisher eventPublisher,
            RefreshManager refreshManager, FishEyeInstanceManager fishEyeInstanceManager, UalFullMigrator ualFullMigrator,
            SoftwareLicenseVerifier softwareLicenseVerifier, UnlicensedSoftwareRenderer unlicensedSoftwareRenderer)
    {
        super(fishEyeProperties, permissionManager, projectManager, fishEyeInstanceStore, fishEyeRepositoryStore, crucibleProjectStore,
                repositoryPathStore, authenticationContext, fishEyeManager, velocityRequestContextFactory, ualUpgrader, eventPublisher,
                refreshManager, fishEyeInstanceManager, ualFullMigrator, softwareLicenseVerifier, unlicensedSoftwareRenderer);
    }

    @Override
    protected String doExecute() throws Exception
    {
        // The check is given an empty Optional, and its result is read only as present or absent.
        final Optional<String> refused = isActionAllowed(Optional.empty());
        // An empty result falls through to SUCCESS; a present one is passed back unchanged as the
        // action's result name.
        return refused.orElse(SUCCESS);
    }
}
