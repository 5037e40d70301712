/*
 * Drives a FishEye/Crucible server over its JSON REST API for integration tests: it stops and
 * starts repositories, creates, reads, transitions and deletes reviews, and reads the server
 * version. Every call builds a fresh Jersey WebResource through client(), so no connection state
 * carries over between calls. The only shared state is the base URL and the static JSON writer.
 * Repository stop and start post a command and then block on the page-objects Poller until the
 * polled state matches. deleteReview first moves a review through the transitions it needs and
 * only then sends the delete.
 */
package it.com.tormevex.jirafisheyeplugin.util.fecru;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.fisheye.spi.admin.data.RepositoryState;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.timeout.DefaultTimeouts;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import it.com.tormevex.jirafisheyeplugin.util.data.ServerInfo;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hamcrest.Matchers;

public class FecruControl {
    /**
     * Path segments appended to the base URL: repository admin and server info live under the
     * first, reviews under the second.
     */
    public static final String REST_SERVICE_FECRU = "rest-service-fecru";
    public static final String REST_SERVICE = "rest-service";
    public static final String REPOSITORIES_V1 = "admin/repositories-v1";
    public static final String REVIEWS_RESOURCE = "reviews-v1";
    public static final String SERVER_INFO_RESOURCE = "server-v1";

    /**
     * Base URL that every request from client() is resolved against.
     */
    private final String url;

    /**
     * Serializes ReviewData by its JAXB annotations, so the JSON field names follow the JAXB
     * mapping; being static, one writer is shared by all instances.
     */
    private static final ObjectWriter WRITER = new ObjectMapper().setAnnotationIntrospector(new JaxbAnnotationIntrospector()).writer();


    /**
     * Targets FECRU1_URL, which is read from a system property with a local fallback.
     */
    public FecruControl() {
        this(FecruTestData.FECRU1_URL);
    }

    public FecruControl(String url) {
        this.url = url;
    }

    /**
     * Returns a new client rooted at the base URL with a basic-auth filter; each caller appends
     * its own path segments.
     */
    private WebResource client() {
        WebResource webResource = new Client().resource(url);
        webResource.accept(MediaType.APPLICATION_JSON_TYPE);
        webResource.type(MediaType.APPLICATION_JSON_TYPE);
        webResource.addFilter(new HTTPBasicAuthFilter("admin", "admin"));
        return webResource;
    }

    public void stopRepository(String repository) {
        // Posts to rest-service-fecru/admin/repositories-v1/{repository}/stop, then waits until
        // the server reports STOPPED.
        client().path(REST_SERVICE_FECRU).path(REPOSITORIES_V1).path(repository).path("stop").post();
        waitForRepositoryState(repository, RepositoryState.STOPPED);
    }

    public void startRepository(String repository){
        client().path(REST_SERVICE_FECRU).path(REPOSITORIES_V1).path(repository).path("start").post();
        waitForRepositoryState(repository, RepositoryState.RUNNING);
    }

    /**
     * Re-reads the repository state with the default page-objects timeouts until it equals the
     * requested state; if the timeout passes first, the wait fails.
     */
    private RepositoryState waitForRepositoryState(String repository, RepositoryState state) {
        return Poller.waitUntil(Queries.forSupplier(new DefaultTimeouts(), new RepositoryStateSupplier(repository)), Matchers.is(state));
    }

    /**
     * Sends a body of the form {reviewData: <review>, changesets: {repository, changesetData:
     * [{id: csid}]}}, so the review is created already holding that one changeset. Returns the
     * perma id string from the review the server sends back.
     */
    public String createReviewForChangeset(ReviewData.Builder reviewData, String repository, String csid) throws Exception {
        // The built ReviewData is written to a string and parsed back into a JSONObject so that it
        // can nest inside the outer Jettison object.
        final ReviewData reviewResponse = client()
                .path(REST_SERVICE)
                .path(REVIEWS_RESOURCE)
                .post(ReviewData.class, new JSONObject(ImmutableMap.of("reviewData",
                        new JSONObject(WRITER.writeValueAsString(reviewData.build())),
                        "changesets",
                        new JSONObject(ImmutableMap.of(
                                "repository", repository,
                                "changesetData",
                                new JSONArray(ImmutableList.of(new JSONObject(ImmutableMap.of("id", csid))))))
                )));
        return reviewResponse.getPermaId().getId();
    }

    public ReviewData getReview(String permId) {
        return client()
                .path(REST_SERVICE)
                .path(REVIEWS_RESOURCE)
                .path(permId)
                .get(ReviewData.class);
    }

    /**
     * Moves the review toward Dead before the DELETE is sent: a Closed review is reopened first,
     * and anything not already Dead is then abandoned.
     */
    public void deleteReview(String permId) {
        ReviewData review = getReview(permId);
        if (review.getState() == ReviewData.State.Closed) {
            changeReviewState(permId, ReviewService.Action.Reopen);
        }
        // This checks the state fetched before any Reopen, so a review that was Closed still
        // counts as not Dead and is abandoned after reopening.
        if (review.getState() != ReviewData.State.Dead) {
            changeReviewState(permId, ReviewService.Action.Abandon);
        }
        client()
                .path(REST_SERVICE)
                .path(REVIEWS_RESOURCE)
                .path(permId)
                .delete();
    }

    /**
     * Posts to reviews-v1/{permId}/transition?action=<action string> and returns the review as the
     * server reports it after the transition.
     */
    public ReviewData changeReviewState(String permId, ReviewService.Action action) {
        return client()
                .path(REST_SERVICE)
                .path(REVIEWS_RESOURCE)
                .path(permId)
                .path("transition")
                .queryParam("action", action.getActionString())
                .post(ReviewData.class);
    }

    /**
     * Reads the release number string from the server-v1 resource and turns it into an int through
     * the plugin's own ServerInfo helper; callers get only the int form.
     */
    public int getServerVersion() {
        ServerInfo serverInfo = client()
                .path(REST_SERVICE_FECRU)
                .path(SERVER_INFO_RESOURCE)
                .get(ServerInfo.class);
        return com.atlassian.jirafisheyeplugin.domain.fisheye.ServerInfo.convertVersionStringToNumber(serverInfo.getVersion().getReleaseNumber());
    }

    @Override
    public String toString() {
        return "FecruControl{" +
                "url='" + url + '\'' +
                '}';
    }


    /**
     * Each get() fetches the repository resource and maps its state string onto the
     * RepositoryState enum. It is an inner class so it can reuse client().
     */
    private class RepositoryStateSupplier implements Supplier<RepositoryState> {
        private final String repository;

        public RepositoryStateSupplier(String repository) {
            this.repository = repository;
        }

        @Override
        public RepositoryState get() {
            try {
                return RepositoryState.valueOf(client()
                        .path(REST_SERVICE_FECRU)
                        .path(REPOSITORIES_V1)
                        .path(repository)
                        .get(JSONObject.class)
                        .getString("state"));
            } catch (Exception e) {
                // Supplier.get cannot declare checked exceptions, so JSON and request failures are
                // rethrown unchecked, and an unknown state name also surfaces here, ending the
                // poll with an error.
                throw Throwables.propagate(e);
            }
        }
    }
}
