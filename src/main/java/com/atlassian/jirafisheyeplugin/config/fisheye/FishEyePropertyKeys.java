package com.atlassian.jirafisheyeplugin.config.fisheye;

/**
 * The keys of the plug-in's settings.
 * <p>
 * Global settings are kept in the plug-in's property set ({@link FishEyeProperties}); the
 * settings of one FishEye/Crucible instance are kept as properties of its application link.
 */
public interface FishEyePropertyKeys
{
    // Global settings

    /** Most changesets shown on an issue's tab. */
    String DISPLAY_ISSUE_MAX_CHANGESETS = "fisheye.display.issue.maxchangesets";
    /** Most changesets shown on a project's tab. */
    String DISPLAY_PROJECT_MAX_CHANGESETS = "fisheye.display.project.maxchangesets";
    /** How many days back a project's tab looks for changesets. */
    String DISPLAY_PROJECT_MAX_DAYS = "fisheye.display.project.maxdays";
    /** How many days back the search for Crucible reviews looks. */
    String CRUCIBLE_SEARCH_MAX_DAYS = "fisheye.crucible.search.maxdays";
    /** Whether commit messages and review texts are rendered as wiki markup. */
    String WIKI_RENDERING_ENABLED = "fisheye.display.wiki.rendering";
    /** Whether reviews are found by searching their text for the issue key. */
    String CRUCIBLE_TEXT_SEARCH = "fisheye.crucible.search.text";
    /** Whether reviews are found through the changesets of the issue. */
    String CRUCIBLE_CHANGESET_SEARCH = "fisheye.crucible.search.changeset";
    /** Whether an issue's former keys (from before a move) are searched too. */
    String SEARCH_MOVED_ISSUES = "fisheye.search.moved.issues";

    // Settings of an instance, on its application link

    /** Socket timeout of the instance's API, in milliseconds, as text; 0 for the default. */
    String API_SOCKET_TIMEOUT = "fisheye.api.socket.timeout";
    /** Connection timeout of the instance's API, in milliseconds, as text; 0 for the default. */
    String API_CONNECTION_TIMEOUT = "fisheye.api.connection.timeout";
    /** {@code ENABLED} or {@code DISABLED}: whether the instance runs Crucible. */
    String CRUCIBLE_ENABLED = "fisheye.crucible.enabled";
    /** {@code true} if the instance runs Crucible without FishEye. */
    String CRUCIBLE_STANDALONE = "fisheye.crucible.standalone";
    /** Name of the charset of the instance's repositories. */
    String CHARSET = "fisheye.charset";
    /** {@code true} once the instance's details have been read from it. */
    String REFRESHED = "fisheye.refreshed";
    /** The instance's repository names, as a collection. */
    String REPOSITORY_LIST = "fisheye.repository.list";
    /** The keys of the instance's Crucible projects, as a collection. */
    String CRUCIBLE_PROJECT_LIST = "fisheye.project.list";

    /** Keys that hold a repository's settings, see {@link #repositoryProjectsKey(String)}. */
    String REPOSITORY_PREFIX = "fisheye.rep.";
    /** Keys that hold a Crucible project's settings, see {@link #crucibleProjectsKey(String)}. */
    String CRUCIBLE_PROJECT_PREFIX = "fisheye.crucible.";

    /** @return the key of the ids of the Jira projects mapped to a repository, as a collection */
    static String repositoryProjectsKey(String repositoryName)
    {
        return REPOSITORY_PREFIX + repositoryName + ".projects";
    }

    /** @return the key of the path in a repository that a Jira project is associated with */
    static String repositoryPathKey(String repositoryName, Long projectId)
    {
        return REPOSITORY_PREFIX + repositoryName + ".path." + projectId;
    }

    /**
     * @return the key of the Jira projects mapped to a Crucible project, as a collection of ids
     *         or (older values) keys
     */
    static String crucibleProjectsKey(String crucibleProjectKey)
    {
        return CRUCIBLE_PROJECT_PREFIX + crucibleProjectKey + ".projects";
    }
}
