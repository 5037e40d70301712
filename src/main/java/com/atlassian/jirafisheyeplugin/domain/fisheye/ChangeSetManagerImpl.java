package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.ClearCacheEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.config.SearchConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.rest.FishEyeRestApiManager;
import com.atlassian.jirafisheyeplugin.rest.command.RestCommand;
import com.atlassian.jirafisheyeplugin.rest.response.ChangesetParser;
import com.atlassian.jirafisheyeplugin.rest.response.CsIdParser;
import com.atlassian.jirafisheyeplugin.rest.response.ResponseParser;
import com.atlassian.jirafisheyeplugin.rest.response.SingleRevisionParser;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * Asks each repository of the project for the changesets whose comment names the key, newest
 * first. A changeset, with its revisions, is fetched once and then kept in a cache, since it does
 * not change; the cache is dropped on the host's clear-cache event.
 */
public class ChangeSetManagerImpl implements ChangeSetManager
{
    private static final int CACHE_SIZE = 1000;

    private final FishEyeManager fishEyeManager;
    private final FishEyeRestApiManager restApiManager;
    private final FishEyeConfig fishEyeConfig;
    private final JiraAuthenticationContext authenticationContext;
    private final EventPublisher eventPublisher;
    /** The fetched changesets, by repository and csid. */
    private volatile Cache<List<Object>, Changeset> cache;

    /**
     * @param refreshManager not used
     * @param fishEyeInstanceStore not used: a changeset's instance is its repository's
     */
    public ChangeSetManagerImpl(FishEyeManager fishEyeManager, FishEyeRestApiManager restApiManager, FishEyeConfig fishEyeConfig,
            JiraAuthenticationContext authenticationContext, EventPublisher eventPublisher, RefreshManager refreshManager,
            FishEyeInstanceStore fishEyeInstanceStore)
    {
        this.fishEyeManager = fishEyeManager;
        this.restApiManager = restApiManager;
        this.fishEyeConfig = fishEyeConfig;
        this.authenticationContext = authenticationContext;
        this.eventPublisher = eventPublisher;
        initialiseCache();
    }

    /** Sets up an empty cache. */
    protected void initialiseCache()
    {
        cache = CacheBuilder.newBuilder().maximumSize(CACHE_SIZE).build();
    }

    /** Called by the host when it has enabled the plug-in. */
    public void onStart()
    {
        eventPublisher.register(this);
    }

    @EventListener
    public void onClearCache(ClearCacheEvent event)
    {
        initialiseCache();
    }

    public ChangeSets getChangesetsForIssue(Issue issue)
    {
        return getChangesetsForIssue(issue.getKey(), issue.getProjectObject().getKey());
    }

    /** The changesets beyond the most shown on an issue are summarised. */
    public ChangeSets getChangesetsForIssue(String issueKey, String projectKey)
    {
        return search(issueKey, projectKey, new SearchConfig(authenticationContext.getLoggedInUser(), fishEyeConfig.getMaxIssueChangeSets(),
                0, false, true, true, SearchConfig.NEWEST_FIRST));
    }

    /** Only the changesets of the days a project's tab looks back over, and no more than it shows. */
    public ChangeSets getChangesetsForProject(Project project)
    {
        return search(project.getKey(), project.getKey(), new SearchConfig(authenticationContext.getLoggedInUser(),
                fishEyeConfig.getMaxProjectChangesets(), fishEyeConfig.getMaxDaysPrevious(), true, true, false, SearchConfig.NEWEST_FIRST));
    }

    /**
     * @param key the issue or project key that the changesets' comments name
     * @param projectKey the project whose repositories are asked
     */
    private ChangeSets search(String key, String projectKey, SearchConfig searchConfig)
    {
        final Map<FishEyeRepository, List<Changeset>> changesets = new LinkedHashMap<FishEyeRepository, List<Changeset>>();
        final Map<FishEyeRepository, Exception> errors = new LinkedHashMap<FishEyeRepository, Exception>();
        for (FishEyeRepository repository : fishEyeManager.getRepositoriesForProject(projectKey))
        {
            try
            {
                changesets.put(repository, getChangesets(repository, key));
            }
            catch (IOException e)
            {
                errors.put(repository, e);
            }
        }
        return truncateAndSummariseChangesets(searchConfig, changesets, errors);
    }

    private List<Changeset> getChangesets(FishEyeRepository repository, String key) throws IOException
    {
        final List<Changeset> changesets = new ArrayList<Changeset>();
        for (String csid : call(repository, new RestCommand("api/rest/csids").addParameter("key", key), new CsIdParser()))
        {
            final List<Object> cacheKey = Arrays.<Object>asList(repository, csid);
            Changeset changeset = cache.getIfPresent(cacheKey);
            if (changeset == null)
            {
                changeset = fetchChangeset(repository, csid);
                cache.put(cacheKey, changeset);
            }
            changesets.add(changeset);
        }
        return changesets;
    }

    /** @return the changeset with its revisions */
    private Changeset fetchChangeset(FishEyeRepository repository, String csid) throws IOException
    {
        final ChangesetParser.ChangesetHolder holder = call(repository, new RestCommand("api/rest/changeset").addParameter("csid", csid),
                new ChangesetParser(csid, repository.getName())).get(0);
        final List<Revision> revisions = new ArrayList<Revision>();
        for (ChangesetParser.RevisionKey revisionKey : holder.getRevisionKeys())
        {
            revisions.addAll(call(repository, new RestCommand("api/rest/revision").addParameter("path", revisionKey.getPath())
                    .addParameter("rev", revisionKey.getRev()), new SingleRevisionParser(repository)));
        }
        final Changeset changeset = holder.getChangeset();
        return new Changeset(changeset.getRep(), changeset.getCsid(), changeset.getAuthor(), changeset.getDate(), changeset.getMsg(), revisions,
                changeset.getUrl(), changeset.isCrucibleIntegrationEnabled(), changeset.getBranch());
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> call(FishEyeRepository repository, RestCommand command, ResponseParser<T> parser) throws IOException
    {
        return restApiManager.callFisheye(repository, command, parser);
    }

    /**
     * Merges the changesets of all repositories, leaves out those the search config excludes, sorts
     * them, and keeps the first of them in full; the rest are summarised or dropped.
     *
     * @param errors why a repository could not be asked, for each that could not
     */
    ChangeSets truncateAndSummariseChangesets(SearchConfig searchConfig, Map<FishEyeRepository, List<Changeset>> changesetsByRepository,
            Map<FishEyeRepository, Exception> errors)
    {
        final List<Changeset> changesets = new ArrayList<Changeset>();
        for (List<Changeset> repositoryChangesets : changesetsByRepository.values())
        {
            changesets.addAll(repositoryChangesets);
        }
        final Date earliestDate = searchConfig.getEarliestDate();
        if (earliestDate != null)
        {
            changesets.removeIf(changeset -> changeset.getDate().before(earliestDate));
        }
        if (searchConfig.isFilterByPermission())
        {
            fishEyeManager.filterByBrowseIssuePermission(changesets, searchConfig.getUser());
        }
        changesets.sort(searchConfig.isNewestFirst() ? ChangesetDateComparator.REVERSE_CHRONOLOGICAL : ChangesetDateComparator.CHRONOLOGICAL);

        final List<Changeset> summarised = new ArrayList<Changeset>();
        final Iterator<Changeset> fromLast = new ReverseListIterator<Changeset>(changesets);
        while (changesets.size() > searchConfig.getMaxChangesets())
        {
            final Changeset overflow = fromLast.next();
            fromLast.remove();
            if (searchConfig.isSummarise())
            {
                summarised.add(0, overflow);
            }
        }

        final ChangeSets result = new ChangeSets(changesets, summarised);
        for (Map.Entry<FishEyeRepository, Exception> error : errors.entrySet())
        {
            result.addError(new SourceErrorReport(error.getKey(), error.getValue().getMessage()));
        }
        return result;
    }

    /**
     * Goes through a list from its last element to its first; {@link #remove()} removes the
     * element last returned from the list.
     */
    static class ReverseListIterator<T> implements Iterator<T>
    {
        private final ListIterator<T> iterator;

        ReverseListIterator(List<T> list)
        {
            iterator = list.listIterator(list.size());
        }

        public boolean hasNext()
        {
            return iterator.hasPrevious();
        }

        public T next()
        {
            return iterator.previous();
        }

        public void remove()
        {
            iterator.remove();
        }
    }
}
