package com.atlassian.jirafisheyeplugin.web.admin.fields;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeProperties;

import java.util.List;

/**
 * Stores a field's value, or removes the setting when the value is empty; leaves a field that
 * should not be stored.
 */
public class ConfigFieldStoreImpl implements ConfigFieldStore
{
    private final FishEyeProperties fishEyeProperties;

    public ConfigFieldStoreImpl(FishEyeProperties fishEyeProperties)
    {
        this.fishEyeProperties = fishEyeProperties;
    }

    public void store(ConfigField field, ApplicationLink link)
    {
        if (!field.shouldStore())
        {
            return;
        }
        if (field.getValue() == null || field.getValue().isEmpty())
        {
            field.remove(fishEyeProperties, link);
        }
        else
        {
            field.store(fishEyeProperties, link);
        }
    }

    public void storeAll(List<ConfigField> fields, ApplicationLink link)
    {
        for (ConfigField field : fields)
        {
            store(field, link);
        }
    }
}
