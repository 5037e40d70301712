/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.config.util;

import java.io.File;

/** The host's home directory and the directories it keeps there. */
public interface JiraHome
{
    File getHome();

    File getCachesDirectory();

    File getDataDirectory();

    File getExportDirectory();

    File getLogDirectory();

    File getPluginsDirectory();
}
