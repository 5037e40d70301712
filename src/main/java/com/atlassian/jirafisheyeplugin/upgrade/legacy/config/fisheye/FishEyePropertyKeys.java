package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import com.atlassian.jirafisheyeplugin.upgrade.ual.InstanceProperty;
import com.atlassian.jirafisheyeplugin.upgrade.ual.MigrationInstanceProperty;

/**
 * The keys of the settings that earlier versions of the plug-in stored ({@link FishEyeProperties}).
 * The settings of an instance are kept under {@link #instanceKey(String, Object)}.
 */
public final class FishEyePropertyKeys
{
    /** Global: the ids of the instances, as a collection. */
    public static final String INSTANCE_IDS = "fisheye.instances";

    // Settings of an instance

    public static final String NAME = "fisheye.name";
    public static final String URL = "fisheye.url";
    /** The URL of the instance's API, if it is not {@link #URL}. */
    public static final String API_URL = "fisheye.apiurl";
    public static final String USERNAME = "fisheye.username";
    public static final String PASSWORD = "fisheye.password";
    /** {@code 1} (or {@code true}) if the instance runs Crucible. */
    public static final String CRUCIBLE_ENABLED = "fisheye.crucible.enabled";
    public static final String CRUCIBLE_STANDALONE = "fisheye.crucible.standalone";
    public static final String CHARSET = "fisheye.charset";
    /** {@code true} once the instance has been upgraded to an application link. */
    public static final String UPGRADE_COMPLETED = "fisheye.ual.upgrade.completed";
    /** The id of the application link the instance was upgraded to. */
    public static final String APPLICATION_ID = "fisheye.ual.applicationid";
    /** The instance's repository names, as a collection. */
    public static final String REPOSITORY_LIST = "fisheye.repository.list";
    /** The keys of the instance's Crucible projects, as a collection. */
    public static final String CRUCIBLE_PROJECT_LIST = "fisheye.project.list";

    /** The per-instance settings that are copied onto the instance's application link. */
    public static final Set<? extends MigrationInstanceProperty> INSTANCE_PROPERTIES =
            Collections.unmodifiableSet(EnumSet.allOf(InstanceProperty.class));

    private FishEyePropertyKeys()
    {
    }

    /** @return the key of the setting of the instance with this id (a number, or its text) */
    public static String instanceKey(String key, Object instanceId)
    {
        return key + "." + instanceId;
    }

    /** @return the key of the keys of the Jira projects mapped to a repository, as a collection */
    public static String repositoryProjectsKey(String repositoryName)
    {
        return "fisheye.rep." + repositoryName + ".projects";
    }

    /** @return the key of the path in a repository that a Jira project is associated with */
    public static String repositoryPathKey(String repositoryName, String projectKey)
    {
        return "fisheye.rep." + repositoryName + ".path." + projectKey;
    }

    /** @return the key of the keys of the Jira projects mapped to a Crucible project, as a collection */
    public static String crucibleProjectsKey(String crucibleProjectKey)
    {
        return "fisheye.crucible." + crucibleProjectKey + ".projects";
    }
}
