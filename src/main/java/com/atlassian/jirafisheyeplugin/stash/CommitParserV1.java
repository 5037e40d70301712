package com.atlassian.jirafisheyeplugin.stash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import com.atlassian.applinks.api.ApplicationLink;

/**
 * Reads a page of commits from the JSON of a Stash server's REST API (version 1). Links in the
 * answer are relative to the server, so they are resolved against the link's display URL, context
 * path kept; the newer {@code links.self[0].href} is preferred to the older {@code link.url}.
 */
public class CommitParserV1
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public Page<Commit> parseCommits(String json, ApplicationLink stashLink) throws IOException
    {
        final String baseUrl = stripTrailingSlash(stashLink.getDisplayUrl().toString());
        final JsonNode page = MAPPER.readTree(json);
        final List<Commit> commits = new ArrayList<Commit>();
        for (JsonNode commit : page.path("values"))
        {
            commits.add(parseCommit(commit, baseUrl));
        }
        return new Page<Commit>(commits, isTruncated(page));
    }

    private Commit parseCommit(JsonNode commit, String baseUrl)
    {
        final String url = selfLink(commit, baseUrl);
        final JsonNode author = commit.path("author");
        final JsonNode changesNode = commit.path("changes");
        final List<Change> changes = new ArrayList<Change>();
        for (JsonNode change : changesNode.path("values"))
        {
            final String path = change.path("path").getTextValue();
            changes.add(new Change(path, Change.ChangeType.valueOf(change.path("type").getTextValue()), url + "#" + path));
        }
        return new Commit(commit.path("id").getTextValue(), commit.path("displayId").getTextValue(),
                commit.path("message").getTextValue(), new Date(commit.path("authorTimestamp").getLongValue()), url,
                parseRepository(commit.path("repository"), baseUrl),
                new Author(author.path("name").getTextValue(), author.path("emailAddress").getTextValue(),
                        author.path("avatarUrl").getTextValue()),
                commit.path("parents").size(), new Page<Change>(changes, isTruncated(changesNode)));
    }

    private StashRepository parseRepository(JsonNode repository, String baseUrl)
    {
        final JsonNode project = repository.path("project");
        return new StashRepository(repository.path("name").getTextValue(),
                new StashProject(project.path("key").getTextValue(), project.path("name").getTextValue(), selfLink(project, baseUrl)),
                selfLink(repository, baseUrl));
    }

    private static boolean isTruncated(JsonNode page)
    {
        return !page.path("isLastPage").getBooleanValue();
    }

    /** @return the absolute URL of the object's own page, from the newer link style or the older */
    private static String selfLink(JsonNode object, String baseUrl)
    {
        final JsonNode newLink = object.path("links").path("self").path(0).path("href");
        final String href = newLink.isTextual() ? newLink.getTextValue() : object.path("link").path("url").getTextValue();
        return href == null || !href.startsWith("/") ? href : baseUrl + href;
    }

    private static String stripTrailingSlash(String url)
    {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
