package com.atlassian.jirafisheyeplugin.web.admin.fields;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

/**
 * A yes/no setting, stored as "1" or "0": "true" is yes, anything else no.
 */
public class BooleanConfigField extends AbstractConfigField
{
    public BooleanConfigField(String key, String value, boolean global, I18nHelper i18n, ErrorCollection errors)
    {
        super(key, value, global, i18n, errors);
    }

    /** A field that was not submitted (null) stays null. */
    @Override
    public void normalise()
    {
        if (getValue() != null)
        {
            setValue(Boolean.parseBoolean(getValue().trim()) ? "1" : "0");
        }
    }
}
