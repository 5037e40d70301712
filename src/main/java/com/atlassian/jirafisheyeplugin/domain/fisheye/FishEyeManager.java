package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.util.Collection;
import java.util.List;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The plug-in's view of its FishEye/Crucible instances and the Jira projects they serve.
 */
public interface FishEyeManager
{
    /** @return the instances whose repositories serve the Jira project */
    List<FishEyeInstance> getInstancesForProject(String projectKey);

    /** @return the repositories that serve the Jira project */
    Collection<FishEyeRepository> getRepositoriesForProject(String projectKey);

    boolean existsCrucibleStandaloneInstances();

    Collection<FishEyeInstance> getCrucibleStandaloneInstances();

    boolean isCrucibleEnabled(Project project);

    /** @return whether the project has FishEye repositories to show */
    boolean isAssociatedWithFishEye(String projectKey);

    /** @return whether the project's reviews can be found on a Crucible instance */
    boolean isAssociatedWithCrucible(String projectKey);

    /** @return whether a FishEye/Crucible instance is configured */
    boolean hasValidConfig();

    /** @return the URL to browse the repositories at: their instance's if they share one, else the default instance's */
    String resolveFishEyeBaseUrl(Collection<FishEyeRepository> repositories);

    /** @return whether no summary of the development state is shown for issues */
    boolean hasNoSummary();

    /**
     * Removes the changesets that name an issue the user may not browse.
     *
     * @return whether any was removed
     */
    boolean filterByBrowseIssuePermission(Collection<Changeset> changesets, ApplicationUser user);

    /** Reads the plug-in's configuration again. */
    void refreshConfig();
}
