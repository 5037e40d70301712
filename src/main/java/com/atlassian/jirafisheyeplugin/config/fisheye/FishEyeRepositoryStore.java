package com.atlassian.jirafisheyeplugin.config.fisheye;

import java.util.Collection;
import java.util.List;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;

/**
 * The FishEye repositories and the Jira projects they are mapped to.
 * <p>
 * A Jira project's repositories are its entity links to FishEye repositories. Each
 * FishEye/Crucible application link lists its instance's repositories and, for each, the ids of
 * the Jira projects mapped to it (see {@link FishEyePropertyKeys}).
 */
public interface FishEyeRepositoryStore
{
    /** @return the repositories the Jira project links to, in link order */
    List<FishEyeRepository> getLinkedRepositories(String jiraProjectKey);

    /**
     * @return the repositories of this name that the Jira project links to; if it links to none,
     *         those of this name on any FishEye/Crucible instance
     */
    List<FishEyeRepository> getRepositoriesForJiraProjectKey(String repositoryName, String jiraProjectKey);

    /** @return the repositories of the instance of the application link with this id */
    List<FishEyeRepository> getRepositoriesForInstance(ApplicationId applicationId);

    /**
     * Stores the names of the repositories of the instance of the application link with this id,
     * and drops what was cached.
     */
    void storeRepositoryNames(ApplicationId applicationId, Collection<String> names);

    /** @return whether a repository of any instance is mapped to the Jira project */
    boolean isMapped(String jiraProjectKey);

    /** Drops what was cached, so that it is read again from the links. */
    void refresh();
}
