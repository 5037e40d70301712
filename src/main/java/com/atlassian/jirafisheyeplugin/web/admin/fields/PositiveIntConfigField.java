/*
 * Holds a setting that must parse as an int of 0 or more. The base constructor already runs
 * normalise, which trims the value; validate accepts empty and reports negatives and unparsable
 * text separately.
 */
package com.atlassian.jirafisheyeplugin.web.admin.fields;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

/**
 * A whole number, 0 or more; empty leaves the setting to its default.
 */
public class PositiveIntConfigField extends AbstractConfigField
{
    public PositiveIntConfigField(String key, String value, boolean global, I18nHelper i18n, ErrorCollection errors)
    {
        super(key, value, global, i18n, errors);
    }

    @Override
    public void normalise()
    {
        if (getValue() != null)
        {
            setValue(getValue().trim());
        }
    }

    @Override
    public void validate()
    {
        if (isEmpty())
        {
            return;
        }
        try
        {
            // For example, "-3" gives the negative error, while "3.5" or "99999999999" (beyond int
            // range) throws and gives the invalid error.
            if (Integer.parseInt(getValue()) < 0)
            {
                addError("fisheye.error.negative.number");
            }
        }
        catch (NumberFormatException e)
        {
            addError("fisheye.error.invalid.number");
        }
    }
}
