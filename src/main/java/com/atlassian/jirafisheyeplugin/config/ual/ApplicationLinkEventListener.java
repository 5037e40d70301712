/*
 * Mirrors application-link events onto the stored FishEye instances through
 * FishEyeInstanceManager. Every handler first passes isFishEyeLinkEvent, which rejects events
 * while the upgrade runs and events for links of other application types. Creation builds an
 * instance straight from the new link. Every other handler loads the stored instance by
 * application id and does nothing if none is found. Changes to the Crucible flag or the id are
 * made by building a fresh FishEyeInstanceImpl with copy(), which carries every other field over;
 * the result is then passed to update.
 */
package com.atlassian.jirafisheyeplugin.config.ual;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.event.ApplicationLinkAddedEvent;
import com.atlassian.applinks.api.event.ApplicationLinkAuthConfigChangedEvent;
import com.atlassian.applinks.api.event.ApplicationLinkDeletedEvent;
import com.atlassian.applinks.api.event.ApplicationLinkDetailsChangedEvent;
import com.atlassian.applinks.api.event.ApplicationLinkEvent;
import com.atlassian.applinks.api.event.ApplicationLinksIDChangedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstanceImpl;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ServerInfo;

/**
 * Keeps the FishEye instances in step with the FishEye/Crucible application links: an instance
 * for each new link, none for a deleted one, and updated when a link changes. Links to other
 * applications are ignored.
 */
public class ApplicationLinkEventListener extends UpgradeAwareListener
{
    private final FishEyeInstanceManager fishEyeInstanceManager;

    public ApplicationLinkEventListener(EventPublisher eventPublisher, FishEyeInstanceManager fishEyeInstanceManager)
    {
        super(eventPublisher);
        this.fishEyeInstanceManager = fishEyeInstanceManager;
    }

    @EventListener
    public void onCreate(ApplicationLinkAddedEvent event)
    {
        if (isFishEyeLinkEvent(event))
        {
            // No load is done here because the link is new. The instance is built from the link
            // carried by the event.
            fishEyeInstanceManager.create(event.getApplicationLink());
        }
    }

    @EventListener
    public void onDelete(ApplicationLinkDeletedEvent event)
    {
        if (isFishEyeLinkEvent(event))
        {
            // A link with no stored instance is ignored, so a repeated delete event for the same
            // link does nothing.
            final FishEyeInstance instance = fishEyeInstanceManager.load(event.getApplicationId());
            if (instance != null)
            {
                fishEyeInstanceManager.delete(instance);
            }
        }
    }

    /** The instance was stored under the old id: it is stored again under the new one. */
    @EventListener
    public void onUpdateId(ApplicationLinksIDChangedEvent event)
    {
        if (isFishEyeLinkEvent(event))
        {
            // The lookup uses the old id, because the new one has no instance yet. The copy keeps
            // the Crucible flag and every other field unchanged.
            final FishEyeInstance instance = fishEyeInstanceManager.load(event.getOldApplicationId());
            if (instance != null)
            {
                fishEyeInstanceManager.update(copy(instance, instance.isCru(), event.getApplicationId()));
            }
        }
    }

    /** New credentials may show the server differently: its details and lists are read again. */
    @EventListener
    public void onAuthConfigChanged(ApplicationLinkAuthConfigChangedEvent event)
    {
        if (isFishEyeLinkEvent(event))
        {
            final FishEyeInstance instance = fishEyeInstanceManager.load(event.getApplicationId());
            if (instance != null)
            {
                // If no server info is returned, the instance keeps its former Crucible flag. For
                // example, if the instance had cru false and the server now reports Crucible, the
                // updated copy has cru true.
                final ServerInfo serverInfo = fishEyeInstanceManager.fetchServerInfo(event.getApplicationLink());
                final FishEyeInstance updated = copy(instance, serverInfo == null ? instance.isCru() : serverInfo.isCrucible(),
                        instance.getApplicationId());
                fishEyeInstanceManager.update(updated);
                // The lists are fetched for the updated copy only after update, so the fetch uses
                // the instance with the new flag.
                fishEyeInstanceManager.fetchRepositoryAndProjectLists(updated);
            }
        }
    }

    /** The instance is read from its link, so loading it picks up the new name and URLs. */
    @EventListener
    public void onDetailsChanged(ApplicationLinkDetailsChangedEvent event)
    {
        if (isFishEyeLinkEvent(event))
        {
            final FishEyeInstance instance = fishEyeInstanceManager.load(event.getApplicationId());
            if (instance != null)
            {
                fishEyeInstanceManager.update(instance);
            }
        }
    }

    private boolean isFishEyeLinkEvent(ApplicationLinkEvent event)
    {
        // The upgrade check comes first. The instanceof test also accepts subtypes of the
        // FishEye/Crucible type, and a null application type fails it.
        return !isUpgradeRunning() && event.getApplicationType() instanceof FishEyeCrucibleApplicationType;
    }

    /**
     * Builds an instance identical to the given one except for the Crucible flag and the
     * application id. The id-change handler varies only the id, and the auth handler varies only
     * the flag.
     */
    private static FishEyeInstance copy(FishEyeInstance instance, boolean cru, ApplicationId applicationId)
    {
        return new FishEyeInstanceImpl(instance.getName(), cru, instance.isCruStandalone(), instance.getUrl(), instance.getApiUrl(),
                instance.getCharset(), instance.getSocketTimeout(), instance.getConnectionTimeout(), applicationId,
                instance.isHasBeenInitialised());
    }
}
