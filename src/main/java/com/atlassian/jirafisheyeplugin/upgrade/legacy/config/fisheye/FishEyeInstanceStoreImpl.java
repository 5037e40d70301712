/*
 * Maps legacy instances to and from settings: each field is a per-instance setting keyed by the
 * instance id, and the global INSTANCE_IDS collection decides which ids exist. Reads build a
 * FishEyeInstanceImpl from those settings; writes set each field and then add the id to the list.
 */
package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstanceImpl;

/**
 * Reads the instances from the legacy settings: the ids listed under
 * {@link FishEyePropertyKeys#INSTANCE_IDS}, each with its own settings.
 */
public class FishEyeInstanceStoreImpl implements FishEyeInstanceStore
{
    private final FishEyeProperties properties;

    public FishEyeInstanceStoreImpl(FishEyeProperties properties)
    {
        this.properties = properties;
    }

    public FishEyeInstance getFishEyeInstance(int id)
    {
        // An id missing from the list reads as no instance even if its per-instance settings are
        // still present, as they are after deleteFishEyeInstance.
        if (!properties.getCollection(FishEyePropertyKeys.INSTANCE_IDS).contains(String.valueOf(id)))
        {
            return null;
        }
        // Wrapped only when present, so an instance that was never associated with a link has a
        // null application id.
        final String applicationId = properties.getString(FishEyePropertyKeys.APPLICATION_ID, id);
        return new FishEyeInstanceImpl(id, properties.getString(FishEyePropertyKeys.NAME, id),
                properties.getString(FishEyePropertyKeys.URL, id), properties.getString(FishEyePropertyKeys.API_URL, id),
                properties.getString(FishEyePropertyKeys.USERNAME, id), properties.getString(FishEyePropertyKeys.PASSWORD, id),
                applicationId == null ? null : new ApplicationId(applicationId));
    }

    public List<FishEyeInstance> getAllFishEyeInstances()
    {
        final List<FishEyeInstance> instances = new ArrayList<FishEyeInstance>();
        for (String id : properties.getCollection(FishEyePropertyKeys.INSTANCE_IDS))
        {
            // Ids are stored as decimal text by storeFishEyeInstance and parsed back here; the
            // result follows the list's order.
            instances.add(getFishEyeInstance(Integer.parseInt(id)));
        }
        return instances;
    }

    public void storeFishEyeInstance(FishEyeInstance instance)
    {
        // Null fields remove the matching setting, per FishEyeProperties; the link id is not
        // written here but by ApplicationLinkIdMapper.
        final int id = instance.getId();
        properties.setString(FishEyePropertyKeys.NAME, id, instance.getName());
        properties.setString(FishEyePropertyKeys.URL, id, instance.getUrl());
        properties.setString(FishEyePropertyKeys.API_URL, id, instance.getApiUrl());
        properties.setString(FishEyePropertyKeys.USERNAME, id, instance.getUsername());
        properties.setString(FishEyePropertyKeys.PASSWORD, id, instance.getPassword());
        final List<String> ids = properties.getCollection(FishEyePropertyKeys.INSTANCE_IDS);
        // The id is appended only if absent, so storing an existing instance again updates its
        // fields without duplicating it in the list.
        if (!ids.contains(String.valueOf(id)))
        {
            ids.add(String.valueOf(id));
            properties.setCollection(FishEyePropertyKeys.INSTANCE_IDS, ids);
        }
    }

    public void markInstanceUpgraded(FishEyeInstance instance)
    {
        // Writes true under the key with the id appended, e.g. fisheye.ual.upgrade.completed.3.
        properties.setBoolean(FishEyePropertyKeys.UPGRADE_COMPLETED, String.valueOf(instance.getId()), true);
    }

    public void deleteFishEyeInstance(FishEyeInstance instance)
    {
        // Only the id leaves the list; the instance's other settings stay in place.
        final List<String> ids = properties.getCollection(FishEyePropertyKeys.INSTANCE_IDS);
        ids.remove(String.valueOf(instance.getId()));
        properties.setCollection(FishEyePropertyKeys.INSTANCE_IDS, ids);
    }
}
