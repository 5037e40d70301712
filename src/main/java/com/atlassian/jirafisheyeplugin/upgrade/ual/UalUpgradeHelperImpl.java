/*
 * Creates or extends a FishEye/Crucible application link from one legacy instance's stored
 * settings. addApplicationLink fetches the server's manifest to learn the id the server gives
 * itself, creates the link, registers basic credentials when a username is stored, and then adds
 * one entity link per repository-to-project mapping and per project's default Crucible project.
 * mergeApplinksInstance works in two phases: it first copies each Jira project's entity links on
 * the given link into the legacy repository and Crucible stores, recording them per project key;
 * it then adds entity links only for legacy mappings not recorded there. Both paths create links
 * through addEntityLink, which also records the Jira project on the application link under the
 * mapping's property key.
 */
package com.atlassian.jirafisheyeplugin.upgrade.ual;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleProjectEntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeRepositoryEntityType;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.applinks.api.auth.types.BasicAuthenticationProvider;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationManager;
import com.atlassian.applinks.spi.link.ApplicationLinkDetails;
import com.atlassian.applinks.spi.link.EntityLinkBuilderFactory;
import com.atlassian.applinks.spi.link.MutatingApplicationLinkService;
import com.atlassian.applinks.spi.link.MutatingEntityLinkService;
import com.atlassian.applinks.spi.manifest.ManifestNotFoundException;
import com.atlassian.applinks.spi.manifest.ManifestRetriever;
import com.atlassian.applinks.spi.util.TypeAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jirafisheyeplugin.config.JiraProjectKeyToIdConverter;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyePropertyKeys;
import com.atlassian.jirafisheyeplugin.config.properties.CollectionPropertyHelper;
import com.atlassian.jirafisheyeplugin.upgrade.FishEyeUpgradeException;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.crucible.CrucibleProjectStore;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeRepositoryStore;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeRepository;

public class UalUpgradeHelperImpl implements UalUpgradeHelper
{
    private final CrucibleProjectStore crucibleProjectStore;
    private final FishEyeRepositoryStore fishEyeRepositoryStore;
    private final MutatingApplicationLinkService mutatingApplicationLinkService;
    private final MutatingEntityLinkService mutatingEntityLinkService;
    private final EntityLinkBuilderFactory entityLinkBuilderFactory;
    private final TypeAccessor typeAccessor;
    private final AuthenticationConfigurationManager authenticationConfigurationManager;
    /**
     * Fetches the remote server's manifest, which carries the id the server gives itself. A failed
     * fetch aborts addApplicationLink, but getApplicationIdFromUrl turns it into null.
     */
    private final ManifestRetriever manifestRetriever;
    private final ProjectManager projectManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    public UalUpgradeHelperImpl(CrucibleProjectStore crucibleProjectStore, FishEyeRepositoryStore fishEyeRepositoryStore,
            MutatingApplicationLinkService mutatingApplicationLinkService, MutatingEntityLinkService mutatingEntityLinkService,
            EntityLinkBuilderFactory entityLinkBuilderFactory, TypeAccessor typeAccessor,
            AuthenticationConfigurationManager authenticationConfigurationManager, ManifestRetriever manifestRetriever,
            ProjectManager projectManager, JiraAuthenticationContext jiraAuthenticationContext)
    {
        this.crucibleProjectStore = crucibleProjectStore;
        this.fishEyeRepositoryStore = fishEyeRepositoryStore;
        this.mutatingApplicationLinkService = mutatingApplicationLinkService;
        this.mutatingEntityLinkService = mutatingEntityLinkService;
        this.entityLinkBuilderFactory = entityLinkBuilderFactory;
        this.typeAccessor = typeAccessor;
        this.authenticationConfigurationManager = authenticationConfigurationManager;
        this.manifestRetriever = manifestRetriever;
        this.projectManager = projectManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    /** The link is named after the instance and authenticates with the instance's credentials. */
    public ApplicationLink addApplicationLink(FishEyeInstance instance) throws FishEyeUpgradeException
    {
        // The same application type is used both to fetch the manifest and to create the link, so
        // the id and the link type agree.
        final FishEyeCrucibleApplicationType type = typeAccessor.getApplicationType(FishEyeCrucibleApplicationType.class);
        final ApplicationId applicationId;
        final ApplicationLinkDetails details;
        try
        {
            // The instance URL becomes the display URL, and getEffectiveApiUrl becomes the RPC
            // URL. A malformed value in either one raises the same "Not a FishEye URL" error, and
            // that message names only the display URL.
            final URI url = new URI(instance.getUrl());
            // This contacts the server. If it does not answer, the ManifestNotFoundException is
            // wrapped below, and no link has been created yet, because the link is only added
            // after this try block.
            applicationId = manifestRetriever.getManifest(url, type).getId();
            // The link name comes from an i18n key filled with the instance name and URL. The link
            // is built as non-primary.
            details = ApplicationLinkDetails.builder()
                    .name(jiraAuthenticationContext.getI18nHelper().getText("fisheye.ual.fisheye.instance.applink.name",
                            instance.getName(), instance.getUrl()))
                    .displayUrl(url).rpcUrl(new URI(instance.getEffectiveApiUrl())).isPrimary(false).build();
        }
        catch (URISyntaxException e)
        {
            throw new FishEyeUpgradeException("Not a FishEye URL: " + instance.getUrl(), e);
        }
        catch (ManifestNotFoundException e)
        {
            throw new FishEyeUpgradeException("No answer from the FishEye instance " + instance.getName() + " at " + instance.getUrl(), e);
        }
        // The link is created only once both the id and the details are known. Any URL or manifest
        // failure therefore leaves no link behind.
        final ApplicationLink link = mutatingApplicationLinkService.addApplicationLink(applicationId, type, details);
        // Credentials are registered only when a username is stored. They are keyed by the
        // application id under the basic provider, with the password put in as stored.
        if (instance.getUsername() != null)
        {
            final Map<String, String> credentials = new HashMap<String, String>();
            credentials.put("username", instance.getUsername());
            credentials.put("password", instance.getPassword());
            authenticationConfigurationManager.registerProvider(applicationId, BasicAuthenticationProvider.class, credentials);
        }
        // Each (repository, mapped project key) pair gets its own entity link. For example,
        // repository "core" mapped to ABC and XYZ gives two entity links, one on each project.
        for (FishEyeRepository repository : fishEyeRepositoryStore.getRepositoriesForInstance(instance.getId()))
        {
            for (String projectKey : repository.getMappedProjectKeys())
            {
                addRepositoryLink(projectKey, link, repository.getName());
            }
        }
        // Every Jira project is asked for its default Crucible project on this instance. A null
        // answer means no Crucible entity link for that project.
        for (Project project : projectManager.getProjectObjects())
        {
            final String crucibleProjectKey = crucibleProjectStore.getDefaultCrucibleProjectKey(project.getKey(), instance.getId());
            if (crucibleProjectKey != null)
            {
                addCrucibleProjectLink(project.getKey(), link, crucibleProjectKey);
            }
        }
        return link;
    }

    public void mergeApplinksInstance(FishEyeInstance instance, ApplicationLink applicationLink)
    {
        final int id = instance.getId();
        // The second phase below walks this list, which is fetched before any repository is added
        // from entity links.
        final List<FishEyeRepository> repositories = fishEyeRepositoryStore.getRepositoriesForInstance(id);
        // Set.add returns false for a name already known, whether it came from the store or from
        // an earlier project's link. For example, if projects ABC and XYZ both link to "core" and
        // the store lacks it, ABC's pass adds the repository and XYZ's pass only associates.
        final Set<String> repositoryNames = new HashSet<String>();
        for (FishEyeRepository repository : repositories)
        {
            repositoryNames.add(repository.getName());
        }
        // These maps hold, per Jira project key, the entity keys that already have a link on this
        // application link. linkedKeys fills them, and the second phase reads them so that no
        // duplicate entity link is added.
        final Map<String, Set<String>> linkedRepositories = new HashMap<String, Set<String>>();
        final Map<String, Set<String>> linkedCrucibleProjects = new HashMap<String, Set<String>>();
        for (Project project : projectManager.getProjectObjects())
        {
            for (String repositoryName : linkedKeys(project, FishEyeRepositoryEntityType.class, applicationLink, linkedRepositories))
            {
                if (repositoryNames.add(repositoryName))
                {
                    fishEyeRepositoryStore.addRepository(repositoryName, id);
                }
                // The association is made for every linked repository, including ones the store
                // already had.
                fishEyeRepositoryStore.associateProjectWithRepository(project.getKey(), repositoryName, id);
            }
            for (String crucibleProjectKey : linkedKeys(project, FishEyeCrucibleProjectEntityType.class, applicationLink,
                    linkedCrucibleProjects))
            {
                // A mutable one-element list holding the project key is passed for each Crucible
                // project entity link of the project.
                crucibleProjectStore.setDefaultCrucibleProject(new ArrayList<String>(Collections.singletonList(project.getKey())),
                        crucibleProjectKey, id);
            }
        }
        // This second phase runs on legacy repository mappings. For example, if "core" is mapped
        // to ABC and XYZ and only ABC already links to "core", only XYZ gets a new entity link.
        for (FishEyeRepository repository : repositories)
        {
            for (String projectKey : repository.getMappedProjectKeys())
            {
                // getOrDefault with an empty set covers projects that had no matching entity link,
                // because linkedKeys creates no map entry for them.
                if (!linkedRepositories.getOrDefault(projectKey, Collections.<String>emptySet()).contains(repository.getName()))
                {
                    addRepositoryLink(projectKey, applicationLink, repository.getName());
                }
            }
        }
        // The same check is applied to Crucible mappings: every Jira project key mapped to a
        // Crucible project on this instance gets a link unless one was recorded above.
        for (String crucibleProjectKey : crucibleProjectStore.getCrucibleProjectKeys(id))
        {
            for (String projectKey : crucibleProjectStore.getMappedCrucibleProjectKeys(crucibleProjectKey, id))
            {
                if (!linkedCrucibleProjects.getOrDefault(projectKey, Collections.<String>emptySet()).contains(crucibleProjectKey))
                {
                    addCrucibleProjectLink(projectKey, applicationLink, crucibleProjectKey);
                }
            }
        }
    }

    /**
     * Both failure kinds yield null instead of an exception, so the caller can fall back to
     * matching by URL.
     */
    public ApplicationId getApplicationIdFromUrl(String url)
    {
        try
        {
            return manifestRetriever.getManifest(new URI(url), typeAccessor.getApplicationType(FishEyeCrucibleApplicationType.class))
                    .getId();
        }
        catch (URISyntaxException | ManifestNotFoundException e)
        {
            return null;
        }
    }

    /**
     * @return the keys of the project's entity links of the type on the application link, which
     *         are also recorded by project key
     */
    private List<String> linkedKeys(Project project, Class<? extends EntityType> type, ApplicationLink applicationLink,
            Map<String, Set<String>> linkedByProject)
    {
        // Only entity links whose application link id equals the given link's id count. Links of
        // the same type to other servers are ignored.
        final List<String> keys = new ArrayList<String>();
        for (EntityLink entityLink : mutatingEntityLinkService.getEntityLinks(project, type))
        {
            if (entityLink.getApplicationLink().getId().equals(applicationLink.getId()))
            {
                keys.add(entityLink.getKey());
                // The per-project set is created on the first match only, so projects without a
                // match get no entry in the map.
                linkedByProject.computeIfAbsent(project.getKey(), k -> new HashSet<String>()).add(entityLink.getKey());
            }
        }
        return keys;
    }

    /**
     * Creates a repository entity link. Its display name comes from an i18n key, and its property
     * key comes from the repository name.
     */
    private void addRepositoryLink(String projectKey, ApplicationLink applicationLink, String repositoryName)
    {
        addEntityLink(projectKey, applicationLink, typeAccessor.getEntityType(FishEyeRepositoryEntityType.class), repositoryName,
                jiraAuthenticationContext.getI18nHelper().getText("fisheye.ual.repository.applink.name", repositoryName),
                FishEyePropertyKeys.repositoryProjectsKey(repositoryName));
    }

    /**
     * Creates a Crucible project entity link the same way, with its own i18n name key and property
     * key.
     */
    private void addCrucibleProjectLink(String projectKey, ApplicationLink applicationLink, String crucibleProjectKey)
    {
        addEntityLink(projectKey, applicationLink, typeAccessor.getEntityType(FishEyeCrucibleProjectEntityType.class), crucibleProjectKey,
                jiraAuthenticationContext.getI18nHelper().getText("fisheye.ual.project.applink.name", crucibleProjectKey),
                FishEyePropertyKeys.crucibleProjectsKey(crucibleProjectKey));
    }

    /**
     * Adds the entity link, and maps the project in the link's property under the mapping key, as
     * the entity-link listener would, for it is bypassed while the upgrade runs.
     */
    private void addEntityLink(String projectKey, ApplicationLink applicationLink, EntityType type, String key, String name,
            String mappingKey)
    {
        // The entity link is attached to the Jira project given by its key and is built as
        // non-primary.
        mutatingEntityLinkService.addEntityLink(projectKey, JiraProjectEntityType.class,
                entityLinkBuilderFactory.builder().applicationLink(applicationLink).type(type).key(key).name(name).primary(false).build());
        // If the key names no project, the entity link has still been added, but no project id is
        // recorded on the application link.
        final Project project = projectManager.getProjectObjByKey(projectKey);
        if (project != null)
        {
            // The true flag makes this an add of the project's id to the collection property
            // stored on the application link under the mapping key.
            CollectionPropertyHelper.addOrRemove(applicationLink, mappingKey, project.getId(), true,
                    new JiraProjectKeyToIdConverter(projectManager));
        }
    }
}
