package com.atlassian.jirafisheyeplugin.domain.crucible;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceManager;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeRepositoryStore;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.domain.fisheye.SourceErrorReport;
import com.atlassian.jirafisheyeplugin.domain.jira.IssueHelper;
import com.atlassian.jirafisheyeplugin.rest.FishEyeRestApiManager;
import com.atlassian.jirafisheyeplugin.rest.command.RestCommand;
import com.atlassian.jirafisheyeplugin.rest.response.UniqueReviewParser;
import com.atlassian.jirafisheyeplugin.rest.response.WholeKeyMatchReviewParser;

/**
 * Asks the Crucible instances for reviews: by searching their text for an issue key, and by the
 * changesets of the project's repositories. A source that cannot be asked is left out and
 * reported in the list's errors.
 */
public class ReviewManagerImpl implements ReviewManager
{
    /** Servers from this version on also find reviews by their linked issues. */
    private static final int LINKED_ISSUE_SEARCH_VERSION = 4009000;

    private static final String LINKED_ISSUE_SEARCH_PATH = "rest-service/search-v1/reviewsByNameOrLinkedIssue";
    private static final String TEXT_SEARCH_PATH = "rest-service/search-v1/reviews";
    private static final String CHANGESET_REVIEWS_PATH = "api/rest/changesetReviews";

    private final FishEyeConfig fishEyeConfig;
    private final FishEyeManager fishEyeManager;
    private final FishEyeRestApiManager fishEyeRestApiManager;
    private final FishEyeRepositoryStore fishEyeRepositoryStore;
    private final FishEyeInstanceManager fishEyeInstanceManager;

    /**
     * @param issueHelper not used: callers search the former keys of a moved issue themselves
     */
    public ReviewManagerImpl(FishEyeConfig fishEyeConfig, FishEyeManager fishEyeManager, FishEyeRestApiManager fishEyeRestApiManager,
            FishEyeRepositoryStore fishEyeRepositoryStore, FishEyeInstanceManager fishEyeInstanceManager, IssueHelper issueHelper)
    {
        this.fishEyeConfig = fishEyeConfig;
        this.fishEyeManager = fishEyeManager;
        this.fishEyeRestApiManager = fishEyeRestApiManager;
        this.fishEyeRepositoryStore = fishEyeRepositoryStore;
        this.fishEyeInstanceManager = fishEyeInstanceManager;
    }

    public ReviewList getReviewsForIssue(Issue issue)
    {
        return getReviewsForIssue(issue.getKey(), issue.getProjectObject().getKey());
    }

    /**
     * Searches the project's Crucible instances and the standalone ones, if the text search is on,
     * and the changesets of the project's mapped repositories that name the issue, if the
     * changeset search is on.
     */
    public ReviewList getReviewsForIssue(String issueKey, String projectKey)
    {
        final List<Review> reviews = new ArrayList<Review>();
        final List<SourceErrorReport> errors = new ArrayList<SourceErrorReport>();
        if (fishEyeConfig.isTextCruSearch())
        {
            for (FishEyeInstance instance : getCrucibleInstances(projectKey))
            {
                final String path = fishEyeInstanceManager.getVersionNumber(instance) >= LINKED_ISSUE_SEARCH_VERSION
                        ? LINKED_ISSUE_SEARCH_PATH : TEXT_SEARCH_PATH;
                try
                {
                    reviews.addAll(valid(fishEyeRestApiManager.callFisheye(instance, new RestCommand(path).addParameter("term", issueKey),
                            new WholeKeyMatchReviewParser(issueKey))));
                }
                catch (IOException e)
                {
                    errors.add(new SourceErrorReport(null, instance.getName() + ": " + e.getMessage()));
                }
            }
        }
        if (fishEyeConfig.isChangesetCruSearch() && fishEyeRepositoryStore.isMapped(projectKey))
        {
            reviews.addAll(getChangesetReviews(fishEyeManager.getRepositoriesForProject(projectKey), "key", issueKey,
                    new UniqueReviewParser(), errors));
        }
        return new ReviewList(ReviewFilter.unique(reviews), errors);
    }

    /** A repository that cannot be asked gives no reviews. */
    public List<Review> getReviewsForChangeset(String projectKey, String csid, String repositoryName)
    {
        return getChangesetReviews(fishEyeRepositoryStore.getRepositoriesForJiraProjectKey(repositoryName, projectKey), "csid", csid,
                new UniqueReviewParser(), new ArrayList<SourceErrorReport>());
    }

    /**
     * @return the reviews of the changesets of the project's repositories that name the project's
     *         issues and were committed in the last days, the newest review first
     */
    public ReviewList getReviewsForProject(Project project, int days)
    {
        final List<SourceErrorReport> errors = new ArrayList<SourceErrorReport>();
        final List<Review> reviews = getChangesetReviews(fishEyeManager.getRepositoriesForProject(project.getKey()), "key",
                project.getKey(), new UniqueReviewParser(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days))), errors);
        reviews.sort(ReviewIdComparator.COMPARATOR.reversed());
        return new ReviewList(reviews, errors);
    }

    /**
     * @return whether every review has an id and a meta state
     */
    public boolean reviewsAreValid(List<Review> reviews)
    {
        for (Review review : reviews)
        {
            if (review.getId() == null || review.getMetaState() < 0)
            {
                return false;
            }
        }
        return true;
    }

    /** @return the project's instances and the standalone ones that run Crucible, each once */
    private Set<FishEyeInstance> getCrucibleInstances(String projectKey)
    {
        final Set<FishEyeInstance> instances = new LinkedHashSet<FishEyeInstance>(fishEyeManager.getInstancesForProject(projectKey));
        instances.addAll(fishEyeManager.getCrucibleStandaloneInstances());
        instances.removeIf(instance -> !instance.isCru());
        return instances;
    }

    /**
     * @return the reviews of the changesets that the parameter selects, in those of the
     *         repositories whose instance runs Crucible, each review once
     */
    private List<Review> getChangesetReviews(Collection<FishEyeRepository> repositories, String parameter, String value,
            UniqueReviewParser parser, List<SourceErrorReport> errors)
    {
        final List<Review> reviews = new ArrayList<Review>();
        for (FishEyeRepository repository : repositories)
        {
            final FishEyeInstance instance = repository.getInstance();
            if (instance != null && instance.isCru())
            {
                try
                {
                    reviews.addAll(valid(fishEyeRestApiManager.callFisheye(repository,
                            new RestCommand(CHANGESET_REVIEWS_PATH).addParameter(parameter, value), parser)));
                }
                catch (IOException e)
                {
                    errors.add(new SourceErrorReport(repository, e.getMessage()));
                }
            }
        }
        return ReviewFilter.unique(reviews);
    }

    /**
     * @throws IOException if a review lacks an id or a meta state, so the answer was not understood
     */
    private List<Review> valid(List<Review> reviews) throws IOException
    {
        if (!reviewsAreValid(reviews))
        {
            throw new IOException("The answer holds reviews without an id or a state");
        }
        return reviews;
    }
}
