/*
 * JUnit rule that creates FishEye/Crucible application links in JIRA through
 * ApplicationLinkControlExt, with environment data taken from EnvironmentBasedProductInstance.
 * After the test it deletes each link it recorded.
 */
package it.com.tormevex.jirafisheyeplugin.util.jira;

import com.atlassian.jira.pageobjects.config.EnvironmentBasedProductInstance;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.junit.rules.ExternalResource;

public class ApplicationLinkRule extends ExternalResource {
    private final List<String> createdApplinkIds = Lists.newArrayList();
    private ApplicationLinkControlExt applinks = new ApplicationLinkControlExt(new EnvironmentBasedProductInstance().environmentData());

    /**
     * The id is recorded only after creation returns, so after() deletes only links this rule
     * made; links created directly through applinks() are not tracked.
     */
    public String createFecruApplink(String url) throws URISyntaxException {
        final String fecruApplink = applinks.createFecruApplink(new URI(url));
        createdApplinkIds.add(fecruApplink);
        return fecruApplink;
    }

    public ApplicationLinkControlExt applinks() {
        return applinks;
    }

    @Override
    protected void after() {
        for(String createdApplinkId : createdApplinkIds) {
            applinks.deleteApplink(createdApplinkId);
        }
    }
}
