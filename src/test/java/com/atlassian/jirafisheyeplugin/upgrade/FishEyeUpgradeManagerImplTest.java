/*
 * Checks that running the upgrades publishes a start event and a finish event on the event
 * publisher. setUp turns each @Mock field into a fresh Mockito mock before every test, and a
 * helper wires those mocks into a new upgrade manager so the test can verify afterwards what was
 * published. Unstubbed mocks answer with Mockito's defaults (null, false, zero or empty
 * collections), so the upgrade run works against those values unless a test stubs otherwise.
 */
package com.atlassian.jirafisheyeplugin.upgrade;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.event.ListenerManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.johnson.JohnsonProvider;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jirafisheyeplugin.perforce.PerforceConfigStore;
import com.atlassian.jirafisheyeplugin.perforce.PerforceProperties;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeInstanceManager;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.ual.ApplicationLinkIdMapper;
import com.atlassian.jirafisheyeplugin.upgrade.ual.CrucibleEnabledPropertyFixup;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalCheckBypass;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalFullMigrator;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalUpgradeHelper;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalUpgrader;
import com.atlassian.jirafisheyeplugin.upgrade.ual.event.UpgradeFinishedEvent;
import com.atlassian.jirafisheyeplugin.upgrade.ual.event.UpgradeStartedEvent;

import java.util.Collections;

import junit.framework.TestCase;

import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

/**
 * Extends the JUnit 3 TestCase, so JUnit calls setUp before each public method whose name starts
 * with "test".
 */
public class FishEyeUpgradeManagerImplTest extends TestCase
{

    @Mock
    private FishEyeProperties fisheyeProperties;
    @Mock
    private WorkflowManager workflowManager;
    @Mock
    private ListenerManager listenerManager;
    @Mock
    private ServiceManager serviceManager;
    @Mock
    private OfBizDelegator ofBizDelegator;
    @Mock
    private ApplicationProperties applicationProperties;
    @Mock
    private IssueIndexManager issueIndexManager;
    @Mock
    private PerforceConfigStore perforceConfigStore;
    @Mock
    private ProjectManager projectManager;
    @Mock
    private PerforceProperties perforceProperties;
    @Mock
    private JiraHome jiraHome;
    @Mock
    private AttachmentPathManager attachmentPathManager;
    @Mock
    private FishEyeInstanceStore fishEyeInstanceStore;
    @Mock
    private ApplicationLinkService applicationLinkService;
    @Mock
    private FishEyeInstanceManager fishEyeInstanceManager;
    @Mock
    private UalUpgradeHelper ualUpgradeHelper;
    @Mock
    private ApplicationLinkIdMapper applicationLinkIdMapper;
    @Mock
    private EventPublisher eventPublisher;
    @Mock
    private UalCheckBypass ualCheckBypass;
    @Mock
    private UalUpgrader ualUpgrader;
    @Mock
    private UalFullMigrator ualFullMigrator;
    @Mock
    private CrucibleEnabledPropertyFixup crucibleEnabledPropertyFixup;
    @Mock
    private I18nHelper i18nHelper;

    @Override
    protected void setUp() throws Exception
    {
        MockitoAnnotations.initMocks(this);
    }

    /**
     * Builds a new manager on each call, passing the mock fields in the order the constructor
     * takes them. The JohnsonProvider mock is created inline and not kept in a field, so no test
     * can stub or verify it.
     */
    private FishEyeUpgradeManagerImpl fishEyeUpgradeManager()
    {
        return new FishEyeUpgradeManagerImpl(
                fisheyeProperties,
                workflowManager,
                listenerManager,
                serviceManager,
                ofBizDelegator,
                applicationProperties,
                issueIndexManager,
                perforceConfigStore,
                projectManager,
                perforceProperties,
                jiraHome,
                attachmentPathManager,
                eventPublisher,
                ualCheckBypass,
                ualUpgrader,
                ualFullMigrator,
                crucibleEnabledPropertyFixup,
                i18nHelper,
                Mockito.mock(JohnsonProvider.class)
        );
    }

    /**
     * verify with a freshly created event as its argument matches by equals, so each check passes
     * only if the published event compares equal to a new instance. Without a times argument,
     * verify also requires exactly one such publish call.
     */
    public void testDoUpgradesShouldRaiseUpgradeEvents() throws Exception
    {
        Mockito.when(applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class))
                .thenReturn(Collections.<ApplicationLink>emptyList());

        fishEyeUpgradeManager().doUpgrades();
        // These two checks confirm that each event was published once, but they do not check the
        // order of the two events.
        Mockito.verify(eventPublisher).publish(new UpgradeStartedEvent());
        Mockito.verify(eventPublisher).publish(new UpgradeFinishedEvent());
    }
}
