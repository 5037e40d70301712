/*
 * Holds a server URL. Through the base constructor, normalise appends a missing trailing slash.
 * Validate then needs a scheme followed by :// on any non-empty value, and a value at all only
 * when required.
 */
package com.atlassian.jirafisheyeplugin.web.admin.fields;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.regex.Pattern;

/**
 * The URL of a server, kept with a trailing slash; it must name its protocol.
 */
public class UrlConfigField extends AbstractConfigField
{
    private static final Pattern WITH_PROTOCOL = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");

    private final boolean required;

    public UrlConfigField(String key, String value, boolean global, I18nHelper i18n, ErrorCollection errors, boolean required)
    {
        super(key, value, global, i18n, errors);
        // This is set only after super returns, so normalise, run inside the base constructor,
        // must not read it.
        this.required = required;
    }

    @Override
    public void normalise()
    {
        if (getValue() != null && !getValue().isEmpty() && !getValue().endsWith("/"))
        {
            setValue(getValue() + "/");
        }
    }

    @Override
    public void validate()
    {
        if (isEmpty())
        {
            if (required)
            {
                addError("fisheye.config.error.url");
            }
        }
        else if (!WITH_PROTOCOL.matcher(getValue()).matches())
        {
            addError("fisheye.config.error.url.missing.protocol");
        }
    }
}
