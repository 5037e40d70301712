package com.atlassian.jirafisheyeplugin.web.admin.fields;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

/**
 * A password: the form shows a mask in its place, and a mask sent back leaves the stored one.
 */
public class PasswordConfigField extends AbstractConfigField
{
    public static final String MASK = "********";

    public PasswordConfigField(String key, String value, boolean global, I18nHelper i18n, ErrorCollection errors)
    {
        super(key, value, global, i18n, errors);
    }

    @Override
    public boolean shouldStore()
    {
        return !MASK.equals(getValue());
    }
}
