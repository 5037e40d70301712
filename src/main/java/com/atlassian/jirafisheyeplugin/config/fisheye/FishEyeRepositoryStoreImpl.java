/*
 * Builds repository objects from application links. A Jira project's entity links to FishEye
 * repositories give the repositories it links to. Each FishEye/Crucible application link's
 * REPOSITORY_LIST property gives that instance's repository names, and a property per repository
 * holds the ids of the mapped Jira projects. Only getLinkedRepositories keeps results, in a
 * concurrent map keyed by project key. storeRepositoryNames, mapProject, unmapProject and
 * onClearCache each clear that map, so the next read rebuilds it from the links. Every other
 * lookup reads the link properties on each call.
 */
package com.atlassian.jirafisheyeplugin.config.fisheye;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.application.fecru.FishEyeRepositoryEntityType;
import com.atlassian.event.api.EventListener;
import com.atlassian.jira.event.ClearCacheEvent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jirafisheyeplugin.config.JiraProjectKeyToIdConverter;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.config.properties.CollectionPropertyHelper;
import com.atlassian.jirafisheyeplugin.config.properties.converters.StringIdentityConverter;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepositoryImpl;

/**
 * Reads repositories from entity and application links. The repositories a Jira project links
 * to are cached by project key until {@link #refresh()}. A repository is mapped to the Jira projects
 * whose ids its link property {@link FishEyePropertyKeys#repositoryProjectsKey(String)} holds.
 */
public class FishEyeRepositoryStoreImpl implements FishEyeRepositoryStore, FishEyeRepositoryManager
{
    private final EntityLinkService entityLinkService;
    private final FishEyeInstanceStore fishEyeInstanceStore;
    private final ApplicationLinkService applicationLinkService;
    private final ProjectManager projectManager;
    private final JiraProjectKeyToIdConverter projectIdConverter;
    /**
     * Values are unmodifiable, so callers cannot change the cached copy. A project with no links
     * caches an empty list, and entries are dropped only by refresh.
     */
    private final ConcurrentMap<String, List<FishEyeRepository>> linkedRepositories = new ConcurrentHashMap<String, List<FishEyeRepository>>();

    /**
     * @param fishEyeProperties not used: repositories are kept on the links
     * @param jiraAuthenticationContext not used
     * @param refreshManager not used: it calls {@link #refresh()}
     */
    public FishEyeRepositoryStoreImpl(EntityLinkService entityLinkService, FishEyeProperties fishEyeProperties,
            FishEyeInstanceStore fishEyeInstanceStore, JiraAuthenticationContext jiraAuthenticationContext,
            RefreshManager refreshManager, ApplicationLinkService applicationLinkService, ProjectManager projectManager)
    {
        this.entityLinkService = entityLinkService;
        this.fishEyeInstanceStore = fishEyeInstanceStore;
        this.applicationLinkService = applicationLinkService;
        this.projectManager = projectManager;
        this.projectIdConverter = new JiraProjectKeyToIdConverter(projectManager);
    }

    public List<FishEyeRepository> getLinkedRepositories(String jiraProjectKey)
    {
        // ConcurrentHashMap rejects null keys, so a null key is answered before the lookup.
        if (jiraProjectKey == null)
        {
            return Collections.emptyList();
        }
        // There is no locking between get and put. Two callers that miss at the same time both
        // read the links, and the later put replaces the earlier; each gets a list built from the
        // same links.
        List<FishEyeRepository> repositories = linkedRepositories.get(jiraProjectKey);
        if (repositories == null)
        {
            // Copied into a list so that a cache hit does not read the links again. An unknown
            // project key caches an empty list until the next refresh.
            repositories = Collections.unmodifiableList(toList(getAllLinkedRepositoriesForJiraProjectKey(jiraProjectKey)));
            linkedRepositories.put(jiraProjectKey, repositories);
        }
        return repositories;
    }

    /** Reads the repositories the Jira project links to, without the cache. */
    protected Iterable<FishEyeRepository> getAllLinkedRepositoriesForJiraProjectKey(String jiraProjectKey)
    {
        final List<FishEyeRepository> repositories = new ArrayList<FishEyeRepository>();
        final Project project = projectManager.getProjectObjByKey(jiraProjectKey);
        if (project == null)
        {
            return repositories;
        }
        final Iterable<EntityLink> links = entityLinkService.getEntityLinks(project, FishEyeRepositoryEntityType.class);
        if (links != null)
        {
            for (EntityLink link : links)
            {
                final ApplicationLink applicationLink = link.getApplicationLink();
                // An entity link without an application link contributes no repository.
                if (applicationLink != null)
                {
                    // The entity link's key is used as the repository name.
                    repositories.add(toRepository(applicationLink, applicationLink.getId(), link.getKey()));
                }
            }
        }
        return repositories;
    }

    public List<FishEyeRepository> getRepositoriesForJiraProjectKey(String repositoryName, String jiraProjectKey)
    {
        final List<FishEyeRepository> repositories = new ArrayList<FishEyeRepository>();
        for (FishEyeRepository repository : getLinkedRepositories(jiraProjectKey))
        {
            if (repository.getName().equals(repositoryName))
            {
                repositories.add(repository);
            }
        }
        // The fallback runs only when the project links to no repository of this name. Then every
        // FishEye/Crucible link that lists the name adds one, so two instances that both list
        // "core" give two repositories, whether or not the project is mapped to either.
        if (repositories.isEmpty())
        {
            for (ApplicationLink link : getFishEyeLinks())
            {
                if (getRepositoryNames(link).contains(repositoryName))
                {
                    repositories.add(toRepository(link, link.getId(), repositoryName));
                }
            }
        }
        return repositories;
    }

    public List<FishEyeRepository> getRepositoriesForInstance(ApplicationId applicationId)
    {
        final List<FishEyeRepository> repositories = new ArrayList<FishEyeRepository>();
        // A null or unknown id gives an empty list.
        final ApplicationLink link = getApplicationLink(applicationId);
        if (link != null)
        {
            for (String name : getRepositoryNames(link))
            {
                repositories.add(toRepository(link, applicationId, name));
            }
        }
        return repositories;
    }

    public void storeRepositoryNames(ApplicationId applicationId, Collection<String> names)
    {
        final ApplicationLink link = getApplicationLink(applicationId);
        // For an unknown id the names are dropped and the cache is left untouched.
        if (link != null)
        {
            link.putProperty(FishEyePropertyKeys.REPOSITORY_LIST, CollectionPropertyHelper.fromCollection(names, new StringIdentityConverter()));
            refresh();
        }
    }

    /** Looks the project up by id, so that mappings survive a change of its key. */
    public boolean isMapped(String jiraProjectKey)
    {
        final Project project = projectManager.getProjectObjByKey(jiraProjectKey);
        // An unknown key, or a project without an id, counts as not mapped.
        if (project == null || project.getId() == null)
        {
            return false;
        }
        for (ApplicationLink link : getFishEyeLinks())
        {
            for (String name : getRepositoryNames(link))
            {
                // Each listed repository's mapped ids are parsed through projectIdConverter and
                // compared with the project's id. The first match ends the scan; nothing here is
                // cached.
                if (CollectionPropertyHelper.toCollection(link.getProperty(FishEyePropertyKeys.repositoryProjectsKey(name)),
                        projectIdConverter).contains(project.getId()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public void mapProject(FishEyeInstance instance, String repositoryName, Project project)
    {
        // The project's id, not its key, is stored, which is what isMapped and toRepository read
        // back through projectIdConverter.
        CollectionPropertyHelper.addOrRemove(getApplicationLink(instance.getApplicationId()),
                FishEyePropertyKeys.repositoryProjectsKey(repositoryName), project.getId(), true, projectIdConverter);
        // Cached repositories hold the project ids read when they were built. Without clearing the
        // cache, getLinkedRepositories would keep returning the old mapping.
        refresh();
    }

    public void unmapProject(FishEyeInstance instance, String repositoryName, Project project)
    {
        CollectionPropertyHelper.addOrRemove(getApplicationLink(instance.getApplicationId()),
                FishEyePropertyKeys.repositoryProjectsKey(repositoryName), project.getId(), false, projectIdConverter);
        refresh();
    }

    public void refresh()
    {
        linkedRepositories.clear();
    }

    @EventListener
    public void onClearCache(ClearCacheEvent event)
    {
        refresh();
    }

    private FishEyeRepository toRepository(ApplicationLink link, ApplicationId applicationId, String name)
    {
        final List<Long> projectIds = CollectionPropertyHelper.toCollection(
                link.getProperty(FishEyePropertyKeys.repositoryProjectsKey(name)), projectIdConverter);
        // Each repository triggers its own instance lookup, which reads the link's properties
        // again. The lookup gives null if the link has gone.
        return new FishEyeRepositoryImpl(fishEyeInstanceStore.getFishEyeInstance(applicationId), name, projectIds);
    }

    private Iterable<ApplicationLink> getFishEyeLinks()
    {
        final Iterable<ApplicationLink> links = applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class);
        // A null result from the service becomes an empty list, so the callers' loops need no null
        // check.
        return links == null ? Collections.<ApplicationLink>emptyList() : links;
    }

    private static List<String> getRepositoryNames(ApplicationLink link)
    {
        // The names are parsed from the link property on every call; nothing keeps them here.
        return CollectionPropertyHelper.split(link.getProperty(FishEyePropertyKeys.REPOSITORY_LIST));
    }

    private ApplicationLink getApplicationLink(ApplicationId applicationId)
    {
        try
        {
            return applicationId == null ? null : applicationLinkService.getApplicationLink(applicationId);
        }
        catch (TypeNotInstalledException e)
        {
            return null;
        }
    }

    private static <T> List<T> toList(Iterable<T> items)
    {
        final List<T> list = new ArrayList<T>();
        for (T item : items)
        {
            list.add(item);
        }
        return list;
    }
}
