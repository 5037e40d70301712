package com.atlassian.jirafisheyeplugin.web.admin.fields;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeProperties;

/**
 * A field whose value is normalised as it is made, and which reports an error as the text of an
 * i18n key.
 */
public abstract class AbstractConfigField implements ConfigField
{
    private final String key;
    private final boolean global;
    private final I18nHelper i18n;
    private final ErrorCollection errors;
    private String value;

    /**
     * @param global whether the setting is global, or one of an application link
     * @param i18n looked up only for an error
     * @param errors where the errors go
     */
    protected AbstractConfigField(String key, String value, boolean global, I18nHelper i18n, ErrorCollection errors)
    {
        this.key = key;
        this.value = value;
        this.global = global;
        this.i18n = i18n;
        this.errors = errors;
        normalise();
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    public boolean isGlobal()
    {
        return global;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void validate()
    {
    }

    public void normalise()
    {
    }

    public boolean shouldStore()
    {
        return true;
    }

    public void store(FishEyeProperties properties, ApplicationLink link)
    {
        if (global)
        {
            properties.setString(key, value);
        }
        else
        {
            link.putProperty(key, value);
        }
    }

    public String retrieve(FishEyeProperties properties, ApplicationLink link)
    {
        if (global)
        {
            return properties.getString(key);
        }
        final Object stored = link.getProperty(key);
        return stored == null ? null : stored.toString();
    }

    public void remove(FishEyeProperties properties, ApplicationLink link)
    {
        if (global)
        {
            properties.removeProperty(key);
        }
        else
        {
            link.removeProperty(key);
        }
    }

    protected boolean isEmpty()
    {
        return value == null || value.trim().isEmpty();
    }

    /** Reports the field's error, the text of the i18n key. */
    protected void addError(String i18nKey)
    {
        errors.addError(key, i18n.getText(i18nKey));
    }
}
