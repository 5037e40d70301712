/*
 * Keeps Crucible-to-Jira project mappings as properties on each instance's application link. One
 * property lists the instance's Crucible project keys, and one property per Crucible key lists the
 * Jira projects mapped to it. Every read and write of a mapping goes through the same key-or-id
 * converter. Links are looked up by id on each call, and a link whose type is not installed is
 * treated as absent.
 */
package com.atlassian.jirafisheyeplugin.config.crucible;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jirafisheyeplugin.config.JiraProjectKeyToIdConverter;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyePropertyKeys;
import com.atlassian.jirafisheyeplugin.config.properties.CollectionPropertyHelper;
import com.atlassian.jirafisheyeplugin.config.properties.converters.StringIdentityConverter;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;

/**
 * Reads the mapped Jira projects from the application link
 * ({@link FishEyePropertyKeys#crucibleProjectsKey(String)}). Older values list project keys: each
 * is resolved to the id of the project that has, or had, the key; so a renamed project is still
 * found.
 */
public class CrucibleProjectStoreImpl implements CrucibleProjectStore, CrucibleProjectManager
{
    private final ApplicationLinkService applicationLinkService;
    /**
     * Writes project ids as decimal text and reads back either ids or old project keys.
     */
    private final JiraProjectKeyToIdConverter projectIdConverter;

    /**
     * @param fishEyeProperties not used: the mappings are kept on the links
     * @param jiraAuthenticationContext not used
     */
    public CrucibleProjectStoreImpl(ApplicationLinkService applicationLinkService, FishEyeProperties fishEyeProperties,
            ProjectManager projectManager, JiraAuthenticationContext jiraAuthenticationContext)
    {
        this.applicationLinkService = applicationLinkService;
        // Built here from the project manager rather than injected.
        this.projectIdConverter = new JiraProjectKeyToIdConverter(projectManager);
    }

    public Iterable<Long> getJiraProjectsMappedToCrucibleProject(String crucibleProjectKey, ApplicationId applicationId)
    {
        final ApplicationLink link = getApplicationLink(applicationId);
        // A missing link gives an empty result rather than null.
        return link == null ? Collections.<Long>emptyList() : getMappedProjectIds(link, crucibleProjectKey);
    }

    public String getDefaultCrucibleProjectKey(String jiraProjectKey, FishEyeInstance instance)
    {
        final ApplicationLink link = getApplicationLink(instance.getApplicationId());
        // The key goes through the converter, so an all-digit string is taken as an id as it
        // stands, and a key of no project gives null and so no default.
        final Long projectId = projectIdConverter.toValue(jiraProjectKey);
        if (link == null || projectId == null)
        {
            return null;
        }
        // The stored order decides the default: if the Jira project is mapped under the first and
        // the third listed keys, the first is returned.
        for (String crucibleProjectKey : CollectionPropertyHelper.split(link.getProperty(FishEyePropertyKeys.CRUCIBLE_PROJECT_LIST)))
        {
            // Each listed key's mapping property is read and converted again, so the cost grows
            // with the number of Crucible projects.
            if (getMappedProjectIds(link, crucibleProjectKey).contains(projectId))
            {
                return crucibleProjectKey;
            }
        }
        return null;
    }

    public void mapProject(FishEyeInstance instance, String crucibleProjectKey, Project project)
    {
        // true adds the project's id to the mapping list.
        CollectionPropertyHelper.addOrRemove(getApplicationLink(instance.getApplicationId()),
                FishEyePropertyKeys.crucibleProjectsKey(crucibleProjectKey), project.getId(), true, projectIdConverter);
    }

    public void unmapProject(FishEyeInstance instance, String crucibleProjectKey, Project project)
    {
        // false removes the project's id from the mapping list.
        CollectionPropertyHelper.addOrRemove(getApplicationLink(instance.getApplicationId()),
                FishEyePropertyKeys.crucibleProjectsKey(crucibleProjectKey), project.getId(), false, projectIdConverter);
    }

    private Set<Long> getMappedProjectIds(ApplicationLink link, String crucibleProjectKey)
    {
        // The set drops duplicates, for example an old key and the id of the same project that
        // both resolve to 10000, while keeping the stored order.
        return new LinkedHashSet<Long>(CollectionPropertyHelper.toCollection(
                link.getProperty(FishEyePropertyKeys.crucibleProjectsKey(crucibleProjectKey)), projectIdConverter));
    }

    public void storeCrucibleProjectKeys(ApplicationId applicationId, Collection<String> crucibleProjectKeys)
    {
        final ApplicationLink link = getApplicationLink(applicationId);
        if (link != null)
        {
            // The whole list is replaced, so any key not in the new collection is no longer
            // listed, although its mapping property is left as it was.
            link.putProperty(FishEyePropertyKeys.CRUCIBLE_PROJECT_LIST,
                    CollectionPropertyHelper.fromCollection(crucibleProjectKeys, new StringIdentityConverter()));
        }
    }

    private ApplicationLink getApplicationLink(ApplicationId applicationId)
    {
        try
        {
            return applicationLinkService.getApplicationLink(applicationId);
        }
        catch (TypeNotInstalledException e)
        {
            return null;
        }
    }
}
