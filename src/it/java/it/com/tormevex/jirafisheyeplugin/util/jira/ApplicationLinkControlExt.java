/*
 * Extends the JIRA test kit's application-link client with calls that create a link to a
 * FishEye/Crucible server, link a JIRA project to a Crucible project or repository over that link,
 * and delete a link. Creating the application link returns a random UUID that serves as its id.
 * That id is then passed to the project and repository link calls and to deleteApplink.
 */
package it.com.tormevex.jirafisheyeplugin.util.jira;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.core.rest.model.ApplicationLinkEntity;
import com.atlassian.applinks.core.rest.model.EntityLinkEntity;
import com.atlassian.applinks.spi.application.TypeId;
import com.atlassian.jira.testkit.client.ApplicationLinkControl;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

public class ApplicationLinkControlExt extends ApplicationLinkControl {
    public ApplicationLinkControlExt(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    /**
     * The same random UUID is used as both the application id and the link name, and the given URI
     * is passed in both URL positions of the entity.
     */
    public String createFecruApplink(URI fecruURI)
    {
        final String id = UUID.randomUUID().toString();
        createResource().put(new ApplicationLinkEntity(new ApplicationId(id),
                new TypeId("fecru"), id, fecruURI, null, null, fecruURI,
                true, false, null));
        return id;
    }

    /**
     * Puts an entity link of type fecru.project from the JIRA project to the Crucible project key
     * over the given application link.
     */
    public void createFecruProjectLink(String applinkId, String jiraProjectKey, String fecruProjectKey) throws Exception
    {
        entityLinkResource(jiraProjectKey).put(new EntityLinkEntity(new ApplicationId(applinkId),
                fecruProjectKey, new TypeId("fecru.project"), null, null, null, null, true));
    }

    /**
     * Same as the project link, but of type fecru.repository, naming a repository instead of a
     * project.
     */
    public void createFecruRepositoryLink(String applinkId, String jiraProjectKey, String fecruRepository) throws Exception
    {
        entityLinkResource(jiraProjectKey).put(new EntityLinkEntity(new ApplicationId(applinkId),
                fecruRepository, new TypeId("fecru.repository"), null, null, null, null, true));
    }

    /**
     * Entity links are addressed as rest/applinks/2.0/entitylink/jira.project/<key> under the root
     * path; for example, for JFEP the path ends in jira.project/JFEP.
     */
    private WebResource entityLinkResource(String jiraProjectKey) throws URISyntaxException {
        return createResource().uri(new URI(rootPath + "/rest/applinks/2.0/entitylink")).path("jira.project").path(jiraProjectKey);
    }

    /**
     * A 404 means the server no longer has this id, so it is ignored and cleanup can run more than
     * once; any other error status is rethrown.
     */
    public void deleteApplink(String id) {
        try {
            createResource().path(id).delete();
        } catch (final UniformInterfaceException e) {
            if(e.getResponse().getStatus() == 404){
                // it's okay, the applink must have been deleted before
            }else{
                throw e;
            }
        }
    }
}
