/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.util;

public interface I18nHelper
{
    String getText(String key);

    String getText(String key, String value1);

    String getText(String key, String value1, String value2);

    String getText(String key, String value1, String value2, String value3);

    String getText(String key, String value1, String value2, String value3, String value4);
}
