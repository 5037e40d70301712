package com.atlassian.jirafisheyeplugin.web.admin.fields;

import java.util.Map;

import com.atlassian.jira.util.I18nHelper;

import org.mockito.Mockito;

/**
 * An I18nHelper that knows only the given strings; any getText(key, ...) answers the key's string.
 */
public class I18nHelperMocker
{
    public static I18nHelper withStrings(final Map<String, String> strings)
    {
        return Mockito.mock(I18nHelper.class, invocation -> invocation.getArguments().length > 0 ? strings.get(invocation.getArgument(0)) : null);
    }
}
