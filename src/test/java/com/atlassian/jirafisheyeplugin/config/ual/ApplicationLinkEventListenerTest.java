/*
 * Drives ApplicationLinkEventListener directly with application link events built from Mockito
 * mocks, then checks through the mocked FishEyeInstanceManager which calls each handler made. Each
 * test builds its own listener from the shared mock fields, and setUp recreates those fields
 * before every test. Links are mocks whose getType returns a mock of the chosen application type
 * class. FishEye/Crucible links must reach the manager: create; load then delete; load then
 * update; or a server info fetch and list refresh before update. Links of other types must leave
 * every mock untouched, and so must a load that returns null, apart from that load.
 */
package com.atlassian.jirafisheyeplugin.config.ual;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.application.bamboo.BambooApplicationType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.api.event.ApplicationLinkAddedEvent;
import com.atlassian.applinks.api.event.ApplicationLinkAuthConfigChangedEvent;
import com.atlassian.applinks.api.event.ApplicationLinkDeletedEvent;
import com.atlassian.applinks.api.event.ApplicationLinkDetailsChangedEvent;
import com.atlassian.applinks.api.event.ApplicationLinksIDChangedEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstanceImpl;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ServerInfo;
import com.atlassian.jirafisheyeplugin.upgrade.ual.event.UpgradeFinishedEvent;
import com.atlassian.jirafisheyeplugin.upgrade.ual.event.UpgradeStartedEvent;

import java.nio.charset.Charset;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.mockito.Matchers.anyObject;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

/**
 * Tests that {@link ApplicationLinkEventListener} reacts properly to UAL events in various scenarios.
 */
public class ApplicationLinkEventListenerTest {
    /**
     * Passed to each listener built here; nothing is stubbed on it, and the ignore and upgrade
     * tests require it to receive no calls.
     */
    private @Mock EventPublisher eventPublisher;
    private @Mock FishEyeInstanceManager fishEyeInstanceManager;
    /**
     * Never handed to the listener, so it appears only in verifyNoMoreInteractionsWithMocks, where
     * any call on it would fail the test.
     */
    private @Mock FishEyeManager fishEyeManager;

    @Test
    public void listenerShouldBeDisabledDuringUpgrade() throws Exception {
        final ApplicationLinkEventListener applicationLinkEventListener = applicationLinkEventListener();
        // Once the upgrade has started, every handler below must return without reading its event:
        // each receives null, so any access would throw NullPointerException and fail the test.
        applicationLinkEventListener.onUpgradeStarted(new UpgradeStartedEvent());
        applicationLinkEventListener.onCreate(null);
        applicationLinkEventListener.onDelete(null);
        applicationLinkEventListener.onAuthConfigChanged(null);
        applicationLinkEventListener.onUpdateId(null);
        applicationLinkEventListener.onDetailsChanged(null);
        // The check below also covers onUpgradeFinished, so ending the upgrade must not call any
        // mock either.
        applicationLinkEventListener.onUpgradeFinished(new UpgradeFinishedEvent());
        verifyNoMoreInteractionsWithMocks();
    }

    @Test
    public void onCreateShouldCreateFishEyeInstanceFromNotification() throws Exception {
        final ApplicationLink linkToFecru = createLinkTo(FishEyeCrucibleApplicationType.class);
        applicationLinkEventListener().onCreate(new ApplicationLinkAddedEvent(linkToFecru));
        // The same link object carried by the event must be passed straight to create.
        verify(fishEyeInstanceManager).create(linkToFecru);
    }

    @Test
    public void onCreateShouldIgnoreNonFishEyeApplicationTypes() throws Exception {
        final ApplicationLink linkToBamboo = createLinkTo(BambooApplicationType.class);
        applicationLinkEventListener().onCreate(new ApplicationLinkAddedEvent(linkToBamboo));
        // A Bamboo link must cause no call at all, not even a lookup in the instance manager.
        verifyNoMoreInteractionsWithMocks();
    }

    @Test
    public void onDeleteShouldDeleteFishEyeInstanceFromNotification() throws Exception {
        final ApplicationId deletedId = newApplicationId();
        final ApplicationLink deletedLink = createLinkTo(FishEyeCrucibleApplicationType.class);
        // The test expects deletion to look the instance up by the link's id, so getId is stubbed
        // for load to return the mock below.
        when(deletedLink.getId()).thenReturn(deletedId);
        final FishEyeInstance deletedInstance = mock(FishEyeInstance.class);
        when(fishEyeInstanceManager.load(deletedId)).thenReturn(deletedInstance);
        applicationLinkEventListener().onDelete(new ApplicationLinkDeletedEvent(deletedLink));
        // Delete must receive the loaded instance, not the link.
        verify(fishEyeInstanceManager).delete(deletedInstance);
    }

    @Test
    public void onDeleteShouldNotCrashIfFishEyeInstanceWithAnApplicationIdDoesNotExist() throws Exception {
        final ApplicationId deletedId = newApplicationId();
        final ApplicationLink deletedLink = createLinkTo(FishEyeCrucibleApplicationType.class);
        when(deletedLink.getId()).thenReturn(deletedId);
        // With no instance stored under the id, the listener is expected to stop after this
        // lookup.
        when(fishEyeInstanceManager.load(deletedId)).thenReturn(null);
        applicationLinkEventListener().onDelete(new ApplicationLinkDeletedEvent(deletedLink));
        verify(fishEyeInstanceManager).load(deletedId);
        // Only the load verified above is allowed, so a delete with null or any other call fails
        // here.
        verifyNoMoreInteractionsWithMocks();
    }


    @Test
    public void onDeleteShouldIgnoreNonFishEyeApplicationLinks() throws Exception {
        final ApplicationLink linkToBamboo = createLinkTo(BambooApplicationType.class);
        applicationLinkEventListener().onDelete(new ApplicationLinkDeletedEvent(linkToBamboo));
        verifyNoMoreInteractionsWithMocks();
    }

    @Test
    public void onUpdateIdShouldUpdateFishEyeInstanceFromNotification() throws Exception {
        // getId is left unstubbed, so the lookup must use the old id carried by the event rather
        // than the link's current id.
        final ApplicationLink link = createLinkTo(FishEyeCrucibleApplicationType.class);
        final ApplicationId oldId = newApplicationId();
        // A real FishEyeInstanceImpl holding the old id; the test only checks that some object
        // reaches update, not which one.
        final FishEyeInstance updatedInstance = createTestInstance(oldId);
        when(fishEyeInstanceManager.load(oldId)).thenReturn(updatedInstance);
        applicationLinkEventListener().onUpdateId(new ApplicationLinksIDChangedEvent(link, oldId));
        verify(fishEyeInstanceManager).load(oldId);
        // anyObject matches any argument, so this test does not fix whether the loaded instance or
        // another object is saved.
        verify(fishEyeInstanceManager).update(anyObject());
    }

    @Test
    public void onUpdateIdShouldNotCrashIfUpdatedIdOfFishEyeInstanceDoesNotExist() throws Exception {
        final ApplicationLink link = createLinkTo(FishEyeCrucibleApplicationType.class);
        final ApplicationId oldId = newApplicationId();
        // With nothing stored under the old id, update must not follow the load.
        when(fishEyeInstanceManager.load(oldId)).thenReturn(null);
        applicationLinkEventListener().onUpdateId(new ApplicationLinksIDChangedEvent(link, oldId));
        verify(fishEyeInstanceManager).load(oldId);
        verifyNoMoreInteractionsWithMocks();
    }


    @Test
    public void onUpdateIdShouldIgnoreNonFishEyeInstanceApplicationTypes() throws Exception {
        // A Jira link counts as non-FishEye here; the manager must not even be asked to load the
        // old id.
        final ApplicationLink link = createLinkTo(JiraApplicationType.class);
        final ApplicationId oldId = newApplicationId();
        applicationLinkEventListener().onUpdateId(new ApplicationLinksIDChangedEvent(link, oldId));
        verifyNoMoreInteractionsWithMocks();
    }

    @Test
    public void onAuthConfigChangedShouldUpdateFishEyeInstanceFromNotification() throws Exception {
        final ApplicationId appId = newApplicationId();
        final ApplicationLink linkToFishEye = createLinkTo(FishEyeCrucibleApplicationType.class);
        when(linkToFishEye.getId()).thenReturn(appId);
        final FishEyeInstance authChangedInstance = createTestInstance(appId);
        when(fishEyeInstanceManager.load(appId)).thenReturn(authChangedInstance);
        // Gives the listener a non-null server info for this link.
        when(fishEyeInstanceManager.fetchServerInfo(linkToFishEye)).thenReturn(ServerInfo.fisheyeAndCrucible());
        applicationLinkEventListener().onAuthConfigChanged(new ApplicationLinkAuthConfigChangedEvent(linkToFishEye));
        // The test requires the server info fetch, the repository and project refresh of the
        // loaded instance, and the update, but does not check their order.
        verify(fishEyeInstanceManager).fetchServerInfo(linkToFishEye);
        verify(fishEyeInstanceManager).fetchRepositoryAndProjectLists(authChangedInstance);
        verify(fishEyeInstanceManager).update(anyObject());
    }

    @Test
    public void onAuthConfigChangedShouldNotCrashIfFishEyeInstanceDoesNotExist() throws Exception {
        final ApplicationId appId = newApplicationId();
        final ApplicationLink linkToFishEye = createLinkTo(FishEyeCrucibleApplicationType.class);
        when(linkToFishEye.getId()).thenReturn(appId);
        when(fishEyeInstanceManager.load(appId)).thenReturn(null);
        // fetchServerInfo is stubbed, yet only load is verified before the no-more-interactions
        // check, so the listener must not call fetchServerInfo when load returns null.
        when(fishEyeInstanceManager.fetchServerInfo(linkToFishEye)).thenReturn(ServerInfo.fisheyeAndCrucible());
        applicationLinkEventListener().onAuthConfigChanged(new ApplicationLinkAuthConfigChangedEvent(linkToFishEye));
        verify(fishEyeInstanceManager).load(appId);
        verifyNoMoreInteractionsWithMocks();
    }

    @Test
    public void onAuthConfigShouldIgnoreAuthConfigChangedOfNonFishEyeInstance() throws Exception {
        final ApplicationLink linkToJira = createLinkTo(JiraApplicationType.class);
        applicationLinkEventListener().onAuthConfigChanged(new ApplicationLinkAuthConfigChangedEvent(linkToJira));
        verifyNoMoreInteractionsWithMocks();
    }

    @Test
    public void onDetailsChangedShouldIgnoreNonFishEyeApplicationType() throws Exception {
        final ApplicationLink linkToBamboo = createLinkTo(BambooApplicationType.class);
        applicationLinkEventListener().onDetailsChanged(new ApplicationLinkDetailsChangedEvent(linkToBamboo));
        verifyNoMoreInteractionsWithMocks();
    }

    @Test
    public void onDetailsChangedShouldNotCrashIfFishEyeInstanceDoesNotExist() throws Exception {
        final ApplicationId appId = newApplicationId();
        final ApplicationLink linkToFishEye = createLinkTo(FishEyeCrucibleApplicationType.class);
        when(linkToFishEye.getId()).thenReturn(appId);
        when(fishEyeInstanceManager.load(appId)).thenReturn(null);
        applicationLinkEventListener().onDetailsChanged(new ApplicationLinkDetailsChangedEvent(linkToFishEye));
        // Details changes follow the same rule: a null load ends the handling.
        verify(fishEyeInstanceManager).load(appId);
        verifyNoMoreInteractionsWithMocks();
    }

    @Test
    public void onDetailsChangedShouldUpdateFishEyeInstanceFromNotification() throws Exception {
        final ApplicationId appId = newApplicationId();
        final FishEyeInstance fishEyeInstance = createTestInstance(appId);
        final ApplicationLink linkToFishEye = createLinkTo(FishEyeCrucibleApplicationType.class);
        when(linkToFishEye.getId()).thenReturn(appId);
        when(fishEyeInstanceManager.load(appId)).thenReturn(fishEyeInstance);
        applicationLinkEventListener().onDetailsChanged(new ApplicationLinkDetailsChangedEvent(linkToFishEye));
        // Only update is checked here; unlike the auth case, no server info or list refresh is
        // stubbed or verified.
        verify(fishEyeInstanceManager).update(anyObject());
    }

    @Before
    public void setUp() throws Exception {
        // Recreates every @Mock field before each test, so stubs and recorded calls do not carry
        // over between tests; without it the fields stay null.
        MockitoAnnotations.initMocks(this);
    }

    @SuppressWarnings ("unchecked")
    protected ApplicationLink createLinkTo(Class<? extends ApplicationType> appTypeClass) {
        // A mock of the given class is an instance of that class, which lets each test mark a link
        // as FishEye, Bamboo or Jira through getType.
        final ApplicationType appType = mock(appTypeClass);
        final ApplicationLink linkToApp = mock(ApplicationLink.class);
        when(linkToApp.getType()).thenReturn(appType);
        return linkToApp;
    }

    protected ApplicationLinkEventListener applicationLinkEventListener() {
        // A new listener wired to the current mocks; fishEyeManager is not among its arguments.
        return new ApplicationLinkEventListener(eventPublisher, fishEyeInstanceManager);
    }

    private ApplicationId newApplicationId() {
        // A random UUID per call, so ids differ within a test and a stub keyed on one id cannot
        // match another.
        return new ApplicationId(UUID.randomUUID().toString());
    }

    protected void verifyNoMoreInteractionsWithMocks() {
        // Fails if any of the three mocks received a call not already checked with verify.
        verifyNoMoreInteractions(fishEyeInstanceManager, fishEyeManager, eventPublisher);
    }

    private FishEyeInstance createTestInstance(ApplicationId id) {
        // Builds a real instance that these tests tell apart only by the given ApplicationId; the
        // other constructor arguments are the same in every test.
        return new FishEyeInstanceImpl("test", true, false, "http://foo", "http://foo/api", Charset.defaultCharset(),
                1000, 1000, id, true);
    }
}
