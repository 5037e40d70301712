/*
 * Searches each Stash application link for an issue's commits: each key in the set is sent as a
 * separate request, CommitParserV1 parses the JSON answers, repeats within one link are merged by
 * commit hash, and all links' commits are then sorted newest first. Failures are kept per link: a
 * link that needs the user's credentials and a link whose request or answer fails are reported
 * apart, and neither stops the search of the others. Requests go through get and read, which turn
 * a non-2xx answer into an IOException.
 */
package com.atlassian.jirafisheyeplugin.stash;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.stash.StashApplicationType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.devstatus.api.DevStatusSupportedApplicationLinkService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.domain.jira.IssueHelper;
import com.atlassian.jirafisheyeplugin.optionaldep.DevStatusSupportedAppLinksServiceAccessor;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

/**
 * Asks each Stash application link for the commits whose messages mention an issue's key (and its
 * former keys, if the settings say so), through the link's authenticated requests.
 */
public class StashCommitServiceImpl implements StashCommitService
{
    /** Relative to the link's RPC URL; the issue key and the most commits follow. */
    static final String COMMITS_URL = "rest/jira/1.0/issues/%s/commits?limit=%d";

    private final ApplicationLinkService applicationLinkService;
    private final IssueHelper issueHelper;
    private final FishEyeConfig fishEyeConfig;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final DevStatusSupportedAppLinksServiceAccessor devStatusSupportedAppLinksServiceAccessor;
    private final CommitParserV1 commitParser = new CommitParserV1();

    public StashCommitServiceImpl(ApplicationLinkService applicationLinkService, IssueHelper issueHelper, FishEyeConfig fishEyeConfig,
            JiraAuthenticationContext jiraAuthenticationContext,
            DevStatusSupportedAppLinksServiceAccessor devStatusSupportedAppLinksServiceAccessor)
    {
        this.applicationLinkService = applicationLinkService;
        this.issueHelper = issueHelper;
        this.fishEyeConfig = fishEyeConfig;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.devStatusSupportedAppLinksServiceAccessor = devStatusSupportedAppLinksServiceAccessor;
    }

    public CommitSearchResults findCommits(Issue issue)
    {
        // Insertion order puts the current key first, and the set drops a former key equal to one
        // already added.
        final Set<String> keys = new LinkedHashSet<String>();
        keys.add(issue.getKey());
        if (fishEyeConfig.isSearchForMovedIssues())
        {
            keys.addAll(issueHelper.getOldIssueKeys(issue.getId()));
        }
        // The limit is per request, so one link can give up to limit times the number of keys
        // before repeats are merged: with a limit of 100 and two keys, up to 200.
        final int limit = fishEyeConfig.getMaxIssueChangeSets();
        final List<Commit> commits = new ArrayList<Commit>();
        final List<ApplicationLink> searchedLinks = new ArrayList<ApplicationLink>();
        final List<ApplicationLink> unauthorisedLinks = new ArrayList<ApplicationLink>();
        final List<String> errors = new ArrayList<String>();
        int truncatedLinks = 0;
        for (ApplicationLink link : applicationLinkService.getApplicationLinks(StashApplicationType.class))
        {
            // The link's commits are kept only once every key has answered, so a failure on the
            // second key drops what the first found and leaves the link out of searchedLinks.
            try
            {
                // A commit that mentions two of the keys is found twice, but listed once.
                final Map<String, Commit> found = new LinkedHashMap<String, Commit>();
                boolean truncated = false;
                for (String key : keys)
                {
                    final Page<Commit> page = commitParser.parseCommits(get(link, String.format(COMMITS_URL,
                            URLEncoder.encode(key, StandardCharsets.UTF_8), limit)), link);
                    // A link counts once as truncated however many of its keys came back
                    // truncated.
                    truncated |= page.isTruncated();
                    for (Commit commit : page.getItems())
                    {
                        // The copy from the key earliest in the set wins.
                        found.putIfAbsent(commit.getHash(), commit);
                    }
                }
                commits.addAll(found.values());
                searchedLinks.add(link);
                truncatedLinks += truncated ? 1 : 0;
            }
            catch (CredentialsRequiredException e)
            {
                // Such a link gets no error message; it is only listed for the user to authorise.
                unauthorisedLinks.add(link);
            }
            catch (IOException e)
            {
                // Parse failures from the JSON reader and the IOException made by get both end
                // here, as a translated message naming the link.
                errors.add(jiraAuthenticationContext.getI18nHelper().getText("fisheye.stash.error", link.getName(), e.getMessage()));
            }
        }
        // List.sort is stable, so commits with equal dates keep their link and key order.
        commits.sort(Comparator.comparing(Commit::getDate).reversed());
        return new CommitSearchResults(commits, searchedLinks, unauthorisedLinks, errors, truncatedLinks);
    }

    /** Without the host's development-status service, or its full support of Stash links, the host shows no summary. */
    public boolean hasNoSummary()
    {
        final DevStatusSupportedApplicationLinkService service = devStatusSupportedAppLinksServiceAccessor.getService();
        return service == null || !service.hasApplicationTypeFull2LOSupport(StashApplicationType.class);
    }

    public boolean isConfigured()
    {
        // Checks only for a primary Stash link.
        return applicationLinkService.getPrimaryApplicationLink(StashApplicationType.class) != null;
    }

    /**
     * @throws IOException if the server cannot be reached, or answers no 2xx status
     */
    private static String get(ApplicationLink link, String relativeUrl) throws IOException, CredentialsRequiredException
    {
        try
        {
            // The full URL built from the RPC URL serves only read's error messages; the request
            // itself is relative to the link.
            return link.createAuthenticatedRequestFactory().createRequest(Request.MethodType.GET, relativeUrl)
                    .executeAndReturn((Response response) -> read(response, link.getRpcUrl() + "/" + relativeUrl));
        }
        catch (ResponseException e)
        {
            // Wrapping the ResponseException as an IOException lets findCommits report it as an
            // error for this link.
            throw new IOException(e.getMessage(), e);
        }
    }

    private static String read(Response response, String url) throws ResponseException
    {
        if (!response.isSuccessful())
        {
            throw new ResponseException("Stash answered " + response.getStatusCode() + " " + response.getStatusText() + " to " + url);
        }
        try
        {
            // The body is decoded as UTF-8 whatever charset the answer declares.
            return IOUtils.toString(response.getResponseBodyAsStream(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new ResponseException("Unreadable answer to " + url + ": " + e.getMessage(), e);
        }
    }
}
