/*
 * Replacement for a Stash server, for the example host: a small HTTP server on 127.0.0.1 that
 * answers the plug-in's request for the commits that mention an issue (see the README) from a JSON
 * data file of projects, repositories and commits. The file is read again for every request, so
 * an edit to it shows at once.
 */
package stash;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

public class StashServer
{
    /** The request: the server's context path, then the issue key. */
    private static final Pattern COMMITS = Pattern.compile("(.*)/rest/jira/1\\.0/issues/([^/]+)/commits");

    private final File dataFile;
    private HttpServer server;

    public StashServer(File dataFile)
    {
        this.dataFile = dataFile;
    }

    /** @return the port of the replacement: the setting stash.port, else 7990 */
    public static int port()
    {
        return Integer.getInteger("stash.port", 7990);
    }

    /** Usage: StashServer DATA-FILE; the port comes from the setting stash.port (default 7990). */
    public static void main(String[] args) throws IOException
    {
        new StashServer(new File(args[0])).start(port());
        System.out.println("Stash replacement listening on 127.0.0.1:" + port());
    }

    /** @return the started server, or null if one already listens on the port */
    public static StashServer startUnlessRunning(File dataFile) throws IOException
    {
        final StashServer server = new StashServer(dataFile);
        try
        {
            server.start(port());
            return server;
        }
        catch (BindException e)
        {
            return null;
        }
    }

    public void start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        String body;
        try
        {
            final Matcher request = COMMITS.matcher(exchange.getRequestURI().getPath());
            if (request.matches())
            {
                final String baseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + request.group(1);
                body = new ObjectMapper().writeValueAsString(commits(request.group(2), limit(exchange.getRequestURI().getRawQuery()), baseUrl));
            }
            else
            {
                status = 404;
                body = "{\"errors\": [{\"message\": \"Not found\"}]}";
            }
        }
        catch (RuntimeException | IOException e)
        {
            status = 500;
            body = "{\"errors\": [{\"message\": " + new ObjectMapper().writeValueAsString(e.toString()) + "}]}";
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /**
     * @return a page of the commits whose messages name the issue as a whole key, newest first, at
     *         most limit of them; links are relative to the server's base URL
     */
    Map<String, Object> commits(String issueKey, int limit, String baseUrl) throws IOException
    {
        final Map<String, Object> data = new ObjectMapper().readValue(dataFile, Map.class);
        final Pattern key = Pattern.compile("(?<![A-Za-z0-9-])" + Pattern.quote(issueKey) + "(?![A-Za-z0-9])");
        final List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> project : list(data, "projects"))
        {
            final Map<String, Object> projectJson = new LinkedHashMap<String, Object>();
            projectJson.put("key", project.get("key"));
            projectJson.put("name", project.get("name"));
            projectJson.put("links", self("/projects/" + project.get("key")));
            for (Map<String, Object> repository : list(project, "repositories"))
            {
                final String repositoryPath = "/projects/" + project.get("key") + "/repos/" + repository.get("slug");
                final Map<String, Object> repositoryJson = new LinkedHashMap<String, Object>();
                repositoryJson.put("slug", repository.get("slug"));
                repositoryJson.put("name", repository.get("name"));
                repositoryJson.put("project", projectJson);
                repositoryJson.put("links", self(repositoryPath + "/browse"));
                for (Map<String, Object> commit : list(repository, "commits"))
                {
                    if (key.matcher((String) commit.get("message")).find())
                    {
                        found.add(commit(commit, repositoryJson, repositoryPath, baseUrl));
                    }
                }
            }
        }
        found.sort(Comparator.comparing((Map<String, Object> commit) -> (Long) commit.get("authorTimestamp")).reversed());
        // This page has no start, limit or nextPageStart fields and the query's start is ignored,
        // unlike Stash's paged REST answers, which carry them and begin at start.
        final Map<String, Object> page = new LinkedHashMap<String, Object>();
        page.put("size", Math.min(limit, found.size()));
        page.put("isLastPage", found.size() <= limit);
        page.put("values", found.subList(0, Math.min(limit, found.size())));
        return page;
    }

    private static Map<String, Object> commit(Map<String, Object> commit, Map<String, Object> repositoryJson, String repositoryPath,
            String baseUrl)
    {
        final String id = (String) commit.get("id");
        final Map<String, Object> author = (Map<String, Object>) commit.get("author");
        final Map<String, Object> authorJson = new LinkedHashMap<String, Object>();
        authorJson.put("name", author.get("name"));
        authorJson.put("emailAddress", author.get("email"));
        authorJson.put("avatarUrl", baseUrl + "/users/" + author.get("slug") + "/avatar.png?s=32");
        final List<Map<String, Object>> parents = new ArrayList<Map<String, Object>>();
        for (Object parent : (List<?>) commit.getOrDefault("parents", Collections.emptyList()))
        {
            parents.add(Collections.<String, Object>singletonMap("id", parent));
        }
        final Map<String, Object> changes = new LinkedHashMap<String, Object>();
        changes.put("isLastPage", true);
        changes.put("values", commit.getOrDefault("changes", Collections.emptyList()));
        final Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("displayId", id.substring(0, 7));
        json.put("message", commit.get("message"));
        json.put("authorTimestamp", Instant.parse((String) commit.get("date")).toEpochMilli());
        json.put("author", authorJson);
        json.put("parents", parents);
        json.put("repository", repositoryJson);
        json.put("links", self(repositoryPath + "/commits/" + id));
        json.put("changes", changes);
        return json;
    }

    private static Map<String, Object> self(String href)
    {
        return Collections.<String, Object>singletonMap("self", Collections.singletonList(Collections.singletonMap("href", href)));
    }

    /** @return the query's limit, 25 if it has none */
    private static int limit(String rawQuery)
    {
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                if (pair.startsWith("limit="))
                {
                    return Integer.parseInt(URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8));
                }
            }
        }
        return 25;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> map, String key)
    {
        return (List<Map<String, Object>>) map.getOrDefault(key, Collections.emptyList());
    }
}
