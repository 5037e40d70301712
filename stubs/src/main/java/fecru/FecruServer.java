/*
 * Replacement for a FishEye/Crucible server, for the example host: a small HTTP server on
 * 127.0.0.1 that answers the plug-in's requests (listed in the README) from a JSON data file of
 * repositories, changesets and reviews. The file is read again for every request, so an edit to
 * it shows at once.
 */
package fecru;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Answers each request by reading the JSON data file anew, building a dom4j XML document for the
 * request path and sending it as UTF-8 XML. The response is 200 with the document, 404 for a path
 * it does not know, or 500 with the exception text. Paths are matched by their ending only, so any
 * context prefix before them is accepted. Changeset, revision and review answers are filtered from
 * the data by the query parameters rep, csid, key, path, rev and term.
 */
public class FecruServer
{
    private final File dataFile;
    private HttpServer server;

    public FecruServer(File dataFile)
    {
        this.dataFile = dataFile;
    }

    /** Usage: FecruServer DATA-FILE; the port comes from the setting fecru.port (default 3990). */
    public static void main(String[] args) throws IOException
    {
        final int port = Integer.getInteger("fecru.port", 3990);
        new FecruServer(new File(args[0])).start(port);
        System.out.println("FishEye/Crucible replacement listening on 127.0.0.1:" + port);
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
            final Document answer = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
            if (answer == null)
            {
                status = 404;
                body = "<error>Not found</error>";
            }
            else
            {
                body = answer.asXML();
            }
        }
        catch (RuntimeException | IOException e)
        {
            status = 500;
            body = "<error>" + e + "</error>";
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** @return the answer to a request, or null for a path this server does not know */
    Document answer(String path, Map<String, String> params) throws IOException
    {
        final Map<String, Object> data = new ObjectMapper().readValue(dataFile, Map.class);
        if (path.endsWith("/rest-service-fecru/server-v1"))
        {
            final Element info = DocumentHelper.createElement("serverInfo");
            info.addElement("isCrucible").setText(String.valueOf(Boolean.TRUE.equals(data.get("crucible"))));
            info.addElement("isFishEye").setText(String.valueOf(Boolean.TRUE.equals(data.get("fisheye"))));
            info.addElement("version").addElement("releaseNumber").setText((String) data.get("version"));
            return DocumentHelper.createDocument(info);
        }
        if (path.endsWith("/rest/applinks/1.0/manifest"))
        {
            final Element manifest = DocumentHelper.createElement("manifest");
            manifest.addElement("id").setText((String) data.get("applicationId"));
            manifest.addElement("name").setText("FishEye");
            return DocumentHelper.createDocument(manifest);
        }
        final Element response = DocumentHelper.createElement("response");
        if (path.endsWith("/api/rest/repositories"))
        {
            for (Map<String, Object> repository : list(data, "repositories"))
            {
                response.addElement("string").setText((String) repository.get("name"));
            }
        }
        else if (path.endsWith("/rest-service/projects-v1"))
        {
            for (Object project : (List<?>) data.getOrDefault("projects", Collections.emptyList()))
            {
                response.addElement("string").setText((String) project);
            }
        }
        else if (path.endsWith("/api/rest/csids"))
        {
            for (Map<String, Object> changeset : changesets(data, params))
            {
                response.addElement("row").addElement("csid").setText((String) changeset.get("csid"));
            }
        }
        else if (path.endsWith("/api/rest/changeset"))
        {
            for (Map<String, Object> changeset : changesets(data, params))
            {
                final Element element = response.addElement("changeset").addAttribute("csid", (String) changeset.get("csid"))
                        .addAttribute("date", (String) changeset.get("date")).addAttribute("author", (String) changeset.get("author"))
                        .addAttribute("branch", (String) changeset.get("branch"));
                element.addElement("log").setText((String) changeset.get("comment"));
                final Element revisions = element.addElement("revisions");
                for (Map<String, Object> file : list(changeset, "files"))
                {
                    revisions.addElement("revisionkey").addAttribute("path", (String) file.get("path")).addAttribute("rev", (String) file.get("rev"));
                }
            }
        }
        else if (path.endsWith("/api/rest/revision"))
        {
            for (Map<String, Object> changeset : changesets(data, params))
            {
                for (Map<String, Object> file : list(changeset, "files"))
                {
                    if (file.get("path").equals(params.get("path")) && file.get("rev").equals(params.get("rev")))
                    {
                        final Element revision = response.addElement("revision");
                        for (String attribute : new String[] {"path", "rev", "ancestor", "state", "totalLines", "linesAdded", "linesRemoved"})
                        {
                            revision.addAttribute(attribute, String.valueOf(file.getOrDefault(attribute, "")));
                        }
                        revision.addAttribute("author", (String) changeset.get("author")).addAttribute("date", (String) changeset.get("date"))
                                .addAttribute("csid", (String) changeset.get("csid"));
                        revision.addElement("log").setText((String) changeset.get("comment"));
                    }
                }
            }
        }
        else if (path.endsWith("/api/rest/changesetReviews"))
        {
            for (Map<String, Object> changeset : changesets(data, params))
            {
                final Element row = response.addElement("row");
                row.addElement("csid").setText((String) changeset.get("csid"));
                row.addElement("date").setText((String) changeset.get("date"));
                final Element reviews = row.addElement("reviews");
                for (Map<String, Object> review : list(data, "reviews"))
                {
                    if (reviewCovers(review, params.get("rep"), (String) changeset.get("csid")))
                    {
                        addReview(reviews, review);
                    }
                }
            }
        }
        else if (path.endsWith("/rest-service/search-v1/reviewsByNameOrLinkedIssue") || path.endsWith("/rest-service/search-v1/reviews"))
        {
            final String term = params.getOrDefault("term", "").toLowerCase();
            for (Map<String, Object> review : list(data, "reviews"))
            {
                final String text = review.get("title") + "\n" + review.get("description") + "\n" + review.get("linkedIssues");
                if (text.toLowerCase().contains(term))
                {
                    addReview(response.addElement("row").addElement("reviews"), review);
                }
            }
        }
        else
        {
            return null;
        }
        return DocumentHelper.createDocument(response);
    }

    /**
     * @return the changesets of the repository "rep" that have the id "csid", or whose comment
     * names the issue or project "key"; all of them if neither is given (a revision request)
     */
    private static List<Map<String, Object>> changesets(Map<String, Object> data, Map<String, String> params)
    {
        final List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        final String key = params.get("key");
        // Issue references are found by scanning changeset comments rather than by any index. A
        // project key gets "-\d+" appended: key "ABC" matches "ABC-12" but not "XABC-12" or
        // "ABC-12B". A key that already ends in "-" and digits, such as "ABC-12", must appear as
        // is.
        final Pattern keyPattern = key == null ? null
                : Pattern.compile("(?<![A-Za-z0-9-])" + Pattern.quote(key) + (key.matches(".*-\\d+") ? "" : "-\\d+") + "(?![A-Za-z0-9])");
        for (Map<String, Object> repository : list(data, "repositories"))
        {
            if (!repository.get("name").equals(params.get("rep")))
            {
                continue;
            }
            for (Map<String, Object> changeset : list(repository, "changesets"))
            {
                if (keyPattern == null && !params.containsKey("csid") || changeset.get("csid").equals(params.get("csid"))
                        || keyPattern != null && keyPattern.matcher((String) changeset.get("comment")).find())
                {
                    found.add(changeset);
                }
            }
        }
        return found;
    }

    private static boolean reviewCovers(Map<String, Object> review, String repository, String csid)
    {
        for (Map<String, Object> changeset : list(review, "changesets"))
        {
            if (changeset.get("repository").equals(repository) && changeset.get("csid").equals(csid))
            {
                return true;
            }
        }
        return false;
    }

    private static void addReview(Element parent, Map<String, Object> review)
    {
        final String state = (String) review.get("state");
        final Element element = parent.addElement("review");
        element.addElement("id").setText((String) review.get("id"));
        element.addElement("title").setText((String) review.getOrDefault("title", ""));
        element.addElement("description").setText((String) review.getOrDefault("description", ""));
        element.addElement("state").setText(state);
        element.addElement("isDraft").setText(String.valueOf("Draft".equals(state)));
        element.addElement("isOpen").setText(String.valueOf(OPEN_STATES.contains(state)));
        element.addElement("isClosed").setText(String.valueOf("Closed".equals(state)));
        final Element linkedIssues = element.addElement("linkedIssues");
        for (Object issueKey : (List<?>) review.getOrDefault("linkedIssues", Collections.emptyList()))
        {
            linkedIssues.addElement("linkedIssue").setText((String) issueKey);
        }
    }

    private static final List<String> OPEN_STATES = List.of("Approval", "Review", "Summarize");

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> map, String key)
    {
        return (List<Map<String, Object>>) map.getOrDefault(key, Collections.emptyList());
    }

    private static Map<String, String> query(String rawQuery)
    {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                final int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
