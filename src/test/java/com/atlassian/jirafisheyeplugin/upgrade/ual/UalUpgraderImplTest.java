/*
 * Tests the upgrade that reconciles stored legacy instances with application links. Most tests run
 * it through UalUpgradeTask, checking isNeeded, reindexRequired and doUpgrade together; one calls
 * addOrMergeToApplinks directly. Every collaborator of UalUpgraderImpl is a Mockito mock, so each
 * test stubs the stored instances, the existing links, the completed flags and the id mappings,
 * runs the task, and then verifies which helper and store calls the upgrader made. The tests
 * expect four outcomes: an instance whose URL matches a link is merged with it, an instance with
 * no match gets a new link, merged or added instances are marked upgraded, and instances flagged
 * completed whose link cannot be found are deleted.
 */
package com.atlassian.jirafisheyeplugin.upgrade.ual;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.jirafisheyeplugin.upgrade.FishEyeUpgradeException;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeInstanceManager;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.ual.ApplicationLinkIdMapper;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.upgrade.tasks.ual.UalUpgradeTask;
import com.atlassian.jirafisheyeplugin.upgrade.ual.util.CanonicalizeHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import junit.framework.TestCase;

import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_SMART_NULLS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class UalUpgraderImplTest extends TestCase
{
    @Mock
    private FishEyeProperties fisheyeProperties;
    @Mock
    private ApplicationLinkService applicationLinkService;
    @Mock
    private EntityLinkService entityLinkService;
    @Mock
    private FishEyeInstanceStore fishEyeInstanceStore;
    @Mock
    private UalUpgradeHelper ualUpgradeHelper;
    @Mock
    private ApplicationLinkIdMapper applicationLinkIdMapper;
    @Mock
    private FishEyeInstanceManager fishEyeInstanceManager;
    @Mock
    private UalCheckBypass ualCheckBypass;
    /**
     * Three instances and three links are shared by the tests. Most tests use only the first two
     * of each; only the mixed-links test uses the third pair.
     */
    @Mock
    private FishEyeInstance fishEyeInstance1;
    @Mock
    private FishEyeInstance fishEyeInstance2;
    @Mock
    private FishEyeInstance fishEyeInstance3;
    @Mock
    private ApplicationLink applicationLink1;
    @Mock
    private ApplicationLink applicationLink2;
    @Mock
    private ApplicationLink applicationLink3;

    /**
     * This is a real helper rather than a mock, so the link map in the direct addOrMergeToApplinks
     * test is keyed by the canonical form of the URL rather than the raw string.
     */
    private CanonicalizeHelper canonicalizeHelper;

    /**
     * The task wraps the upgrader. Most tests drive the task, while the last test calls
     * ualUpgrader directly and so skips the bypass closure entirely.
     */
    private UalUpgradeTask ualUpgradeTask;
    private UalUpgraderImpl ualUpgrader;

    @Override
    protected void setUp() throws Exception
    {
        // setUp runs before every test, so each test gets fresh mocks and no stubbing or recorded
        // call carries over from another test.
        MockitoAnnotations.initMocks(this);
        canonicalizeHelper = new CanonicalizeHelper();

        // This must come after initMocks, because ualCheckBypass is still null until the
        // annotations are processed.
        mockUalCheckBypass();

        // The upgrader receives six collaborators; the bypass is not among them and is passed to
        // the task instead.
        ualUpgrader = new UalUpgraderImpl(
                fisheyeProperties,
                applicationLinkService,
                fishEyeInstanceStore,
                ualUpgradeHelper,
                applicationLinkIdMapper,
                fishEyeInstanceManager);

        // This is built last, because the task needs the finished upgrader.
        ualUpgradeTask = new UalUpgradeTask(ualCheckBypass, ualUpgrader);
    }

    /**
     * Makes the mocked bypass actually run the work it is handed. Without this, withNoCheck would
     * do nothing, doUpgrade would never reach the upgrader, and every verify on helper or store
     * calls would fail.
     */
    private void mockUalCheckBypass() throws FishEyeUpgradeException
    {
        // The answer runs the closure synchronously inside the stubbed call. Any exception the
        // closure throws therefore propagates straight into the test, and the answer itself
        // returns null.
        doAnswer(invocation -> {
            UalCheckBypass.Closure<FishEyeUpgradeException> closure =
                    (UalCheckBypass.Closure<FishEyeUpgradeException>) invocation.getArguments()[0];
            closure.execute();
            return null;
        }).when(ualCheckBypass).withNoCheck(any());
    }

    /** Happy case. */
    public void testCrucibleProjectEntityUpgrade() throws Exception
    {
        // The two URLs differ only in host, so each instance can pair with exactly one link by
        // URL.
        final String fisheyeUrl1 = "http://fisheye1.com:8080/fisheye";
        final String fisheyeUrl2 = "http://fisheye2.com:8080/fisheye";

        // Random UUIDs give every link a distinct id, so no two links can be confused by id.
        when(applicationLink1.getId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(applicationLink1.getRpcUrl()).thenReturn(new URI(fisheyeUrl1));
        when(applicationLink1.getDisplayUrl()).thenReturn(new URI(fisheyeUrl1));
        when(applicationLink1.getName()).thenReturn("applicationLink1");
        when(applicationLink2.getId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(applicationLink2.getRpcUrl()).thenReturn(new URI(fisheyeUrl2));
        when(applicationLink2.getDisplayUrl()).thenReturn(new URI(fisheyeUrl2));
        when(applicationLink2.getName()).thenReturn("applicationLink2");
        // Instance ids 0 and 1 are the values the mixed-links test later expects to see passed to
        // the id mapper.
        when(fishEyeInstance1.getId()).thenReturn(0);
        when(fishEyeInstance1.getUrl()).thenReturn(fisheyeUrl1);
        when(fishEyeInstance1.getEffectiveApiUrl()).thenReturn(fisheyeUrl1);
        when(fishEyeInstance2.getId()).thenReturn(1);
        when(fishEyeInstance2.getUrl()).thenReturn(fisheyeUrl2);
        when(fishEyeInstance2.getEffectiveApiUrl()).thenReturn(fisheyeUrl2);

        // The links and the stored instances come in matching pairs, so the only expected outcome
        // is one merge per pair, found by URL.
        when(applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class)).thenReturn(Lists.newArrayList(applicationLink1, applicationLink2));
        when(fishEyeInstanceStore.getAllFishEyeInstances()).thenReturn(Lists.newArrayList(fishEyeInstance1, fishEyeInstance2));

        ualUpgradeTask.doUpgrade();

        // times(1) pins both the pairing and the count, so a wrong pairing or a double merge fails
        // the test.
        verify(ualUpgradeHelper, times(1)).mergeApplinksInstance(fishEyeInstance1, applicationLink1);
        verify(ualUpgradeHelper, times(1)).mergeApplinksInstance(fishEyeInstance2, applicationLink2);
    }

    /**
     * Tests when UAL links still need upgrading,
     * {@link UalUpgradeTask#isNeeded} should return true
     * eg
     * 1. This contains fisheye1 in url
     * 2. This contains fisheye2 in url
     * 3. No upgrades are done
     * 4. isNeeded() returns true, meaning upgrade is needed
     */
    public void testWhenUpgradeIsNeeded() throws Exception
    {

        final String fisheyeUrl1 = "http://fisheye1.com:8080/fisheye";
        final String fisheyeUrl2 = "http://fisheye2.com:8080/fisheye";

        when(applicationLink1.getId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(applicationLink1.getRpcUrl()).thenReturn(new URI(fisheyeUrl1));
        when(applicationLink1.getDisplayUrl()).thenReturn(new URI(fisheyeUrl1));
        when(applicationLink1.getName()).thenReturn("applicationLink1");
        when(applicationLink2.getId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(applicationLink2.getRpcUrl()).thenReturn(new URI(fisheyeUrl2));
        when(applicationLink2.getDisplayUrl()).thenReturn(new URI(fisheyeUrl2));
        when(applicationLink2.getName()).thenReturn("applicationLink2");

        when(applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class)).thenReturn(Lists.newArrayList(applicationLink1, applicationLink2));

        // getId() is evaluated first and returns the stubbed id, so these stubs key on the real
        // ids. Null here means no link has an instance mapped to it.
        when(applicationLinkIdMapper.fromApplicationId(applicationLink1.getId())).thenReturn(null);
        when(applicationLinkIdMapper.fromApplicationId(applicationLink2.getId())).thenReturn(null);

        // The store has no instances stubbed, so this result rests only on the unmapped links.
        assertTrue("Upgrade isNeeded() should return true if there are unsynced applinks", ualUpgradeTask.isNeeded());
    }

    /**
     * Tests when UAL links have been upgraded already,
     * {@link UalUpgradeTask#isNeeded} should return false
     * eg
     * 1. This contains fisheye1 in url
     * 2. This contains fisheye2 in url
     * 3. Upgrade is done
     * 4. isNeeded() returns false, meaning upgrade isn't needed
     */
    public void testWhenUpgradeIsNotNeeded() throws Exception
    {
        final String fisheyeUrl1 = "http://fisheye1.com:8080/fisheye";
        final String fisheyeUrl2 = "http://fisheye2.com:8080/fisheye";

        when(applicationLink1.getId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(applicationLink1.getRpcUrl()).thenReturn(new URI(fisheyeUrl1));
        when(applicationLink1.getDisplayUrl()).thenReturn(new URI(fisheyeUrl1));
        when(applicationLink1.getName()).thenReturn("applicationLink1");
        when(applicationLink2.getId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(applicationLink2.getRpcUrl()).thenReturn(new URI(fisheyeUrl2));
        when(applicationLink2.getDisplayUrl()).thenReturn(new URI(fisheyeUrl2));
        when(applicationLink2.getName()).thenReturn("applicationLink2");

        when(applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class)).thenReturn(Lists.newArrayList(applicationLink1, applicationLink2));

        // Each link now maps to an instance id, which is the only difference from the previous
        // test. That isolates the mapping as the thing isNeeded reacts to.
        when(applicationLinkIdMapper.fromApplicationId(applicationLink1.getId())).thenReturn(0);
        when(applicationLinkIdMapper.fromApplicationId(applicationLink2.getId())).thenReturn(1);

        assertFalse("Upgrade isNeeded() should return false when there are synced applinks", ualUpgradeTask.isNeeded());
    }

    /**
     * Merge cases.
     */

    /** Neither FE/ApplicationLinks are pre-upgraded. */
    public void testUpgradeTaskNoPreviousApplinks() throws Exception
    {
        // This is checked before any stubbing, which shows that reindexRequired does not depend on
        // stored instances or links.
        assertFalse("Indexing should not be required for UAL upgrade", ualUpgradeTask.reindexRequired());
        
        when(fishEyeInstance1.getId()).thenReturn(0);
        when(fishEyeInstance1.getUrl()).thenReturn("http://fisheye1.com:8080/fisheye");
        when(fishEyeInstance1.getEffectiveApiUrl()).thenReturn("http://fisheye1.com:8080/fisheye");
        when(fishEyeInstance2.getId()).thenReturn(1);
        when(fishEyeInstance2.getUrl()).thenReturn("http://fisheye2.com:8080/fisheye");
        when(fishEyeInstance2.getEffectiveApiUrl()).thenReturn("http://fisheye2.com:8080/fisheye");

        // Three answers are queued, one for each expected read of the store. Once the queue is
        // used up, Mockito keeps returning the last list, so extra reads still see both instances.
        when(fishEyeInstanceStore.getAllFishEyeInstances())
                .thenReturn(Lists.newArrayList(fishEyeInstance1, fishEyeInstance2),
                        Lists.newArrayList(fishEyeInstance1, fishEyeInstance2),
                        Lists.newArrayList(fishEyeInstance1, fishEyeInstance2));
                // With no existing links, no merge is possible and every instance must get a newly
                // created link.
                when(applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class)).thenReturn(Lists.newArrayList());
        when(ualUpgradeHelper.addApplicationLink(fishEyeInstance1)).thenReturn(applicationLink1);
        when(ualUpgradeHelper.addApplicationLink(fishEyeInstance2)).thenReturn(applicationLink2);
                // The id is read at stubbing time, giving 0 and 1 as keys. False marks both
                // instances as not yet upgraded, which matches the mock default but states the
                // case explicitly.
                when(fisheyeProperties.getBoolean("fisheye.ual.upgrade.completed", fishEyeInstance1.getId())).thenReturn(false);
                when(fisheyeProperties.getBoolean("fisheye.ual.upgrade.completed", fishEyeInstance2.getId())).thenReturn(false);

        assertTrue("Unupgraded instances should trigger upgrade", ualUpgradeTask.isNeeded());

        ualUpgradeTask.doUpgrade();

        // One new link is expected per instance. The cast fixes the argument type of the any()
        // matcher for addApplicationLink.
        verify(ualUpgradeHelper, times(2)).addApplicationLink((FishEyeInstance) any());

        // Both instances that received new links must be flagged as upgraded in the store.
        verify(fishEyeInstanceStore).markInstanceUpgraded(fishEyeInstance1);
        verify(fishEyeInstanceStore).markInstanceUpgraded(fishEyeInstance2);

    }

    /**
     * A 2nd upgrade of this plugin should not be run if ApplicationIds are set for all FE instances
     */
    public void testSecondUpgradeRunNotRequired() throws Exception
    {
        when(fishEyeInstance1.getId()).thenReturn(0);
        when(fishEyeInstance1.getUrl()).thenReturn("http://fisheye1.com:8080/fisheye");
        when(fishEyeInstance2.getId()).thenReturn(1);
        when(fishEyeInstance2.getUrl()).thenReturn("http://fisheye2.com:8080/fisheye");

        when(fishEyeInstanceStore.getAllFishEyeInstances())
                .thenReturn(Lists.newArrayList(fishEyeInstance1, fishEyeInstance2),
                        Lists.newArrayList(fishEyeInstance1, fishEyeInstance2),
                        Lists.newArrayList(fishEyeInstance1, fishEyeInstance2));
                when(applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class)).thenReturn(Lists.newArrayList());
        when(ualUpgradeHelper.addApplicationLink(fishEyeInstance1)).thenReturn(applicationLink1);
        when(ualUpgradeHelper.addApplicationLink(fishEyeInstance2)).thenReturn(applicationLink2);
        // Both instances are flagged as already upgraded.
        when(fisheyeProperties.getBoolean("fisheye.ual.upgrade.completed", fishEyeInstance1.getId())).thenReturn(true);
        when(fisheyeProperties.getBoolean("fisheye.ual.upgrade.completed", fishEyeInstance2.getId())).thenReturn(true);
        // Any application id resolves to a live link, so each instance's mapping points at a link
        // that exists.
        when(applicationLinkService.getApplicationLink((ApplicationId) any())).thenReturn(applicationLink1);
        // Any instance id maps to some non-null application id. Its value is random, and the
        // previous stub makes it resolve regardless.
        when(applicationLinkIdMapper.fromInstanceId(anyInt())).thenReturn(new ApplicationId(UUID.randomUUID().toString()));



        // All instances are completed and mapped to existing links, so the task expects to have
        // nothing to do.
        assertFalse("Upgraded instances should not trigger upgrade", ualUpgradeTask.isNeeded());
    }

    /**
     * FE instances mapped to a no longer existing application link id are stale and should trigger an upgrade.
     */
    public void testSecondUpgradeRunWithStaleFisheyeInstances() throws Exception
    {
        when(fishEyeInstance1.getId()).thenReturn(0);
        when(fishEyeInstance1.getUrl()).thenReturn("http://fisheye1.com:8080/fisheye");
        when(fishEyeInstance2.getId()).thenReturn(1);
        when(fishEyeInstance2.getUrl()).thenReturn("http://fisheye2.com:8080/fisheye");

        when(fishEyeInstanceStore.getAllFishEyeInstances())
                .thenReturn(Lists.newArrayList(fishEyeInstance1, fishEyeInstance2),
                        Lists.newArrayList(fishEyeInstance1, fishEyeInstance2),
                        Lists.newArrayList(fishEyeInstance1, fishEyeInstance2));
        when(applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class)).thenReturn(Lists.newArrayList());
        when(ualUpgradeHelper.addApplicationLink(fishEyeInstance1)).thenReturn(applicationLink1);
        when(ualUpgradeHelper.addApplicationLink(fishEyeInstance2)).thenReturn(applicationLink2);
        when(fisheyeProperties.getBoolean("fisheye.ual.upgrade.completed", fishEyeInstance1.getId())).thenReturn(true);
        when(fisheyeProperties.getBoolean("fisheye.ual.upgrade.completed", fishEyeInstance2.getId())).thenReturn(true);
        // This is the only change from the previous test: the mapped application id no longer
        // resolves to a link. That isolates the stale-mapping check.
        when(applicationLinkService.getApplicationLink((ApplicationId) any())).thenReturn(null);
        when(applicationLinkIdMapper.fromInstanceId(anyInt())).thenReturn(new ApplicationId(UUID.randomUUID().toString()));

        assertTrue("stale fisheye instances (it has an applink id associated with it, but applinks id is non-existent) should trigger upgrade", ualUpgradeTask.isNeeded());
    }

    /** When both FE and ApplicationLinks are pre-upgraded (this == fe1, that === fe2):
     * <ul>
     * <li>Use RT UAL mapping to tell who is FE with which App ID</li>
     * <li>Simple Entity mapping FE Host + port to App ID</li>
     * <li>Populate simple entity mapping so this == that, keep this IDs, remove FE and IDs from that</li>
     * </ul>
     */
    public void testUpgradeTaskHasPreviousApplinks() throws Exception
    {
        final String fisheyeUrl1 = "http://fisheye1.com:8080/fisheye";
        final String fisheyeUrl2 = "http://fisheye2.com:8080/fisheye";

        when(fishEyeInstance1.getId()).thenReturn(0);
        when(fishEyeInstance1.getUrl()).thenReturn(fisheyeUrl1);
        when(fishEyeInstance1.getEffectiveApiUrl()).thenReturn(fisheyeUrl1);
        when(fishEyeInstance2.getId()).thenReturn(1);
        when(fishEyeInstance2.getUrl()).thenReturn(fisheyeUrl2);
        when(fishEyeInstance2.getEffectiveApiUrl()).thenReturn(fisheyeUrl2);
        when(applicationLink1.getId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(applicationLink1.getRpcUrl()).thenReturn(new URI(fisheyeUrl1));
        when(applicationLink1.getDisplayUrl()).thenReturn(new URI(fisheyeUrl1));
        when(applicationLink1.getName()).thenReturn("applicationLink1");
        when(applicationLink2.getId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(applicationLink2.getRpcUrl()).thenReturn(new URI(fisheyeUrl2));
        when(applicationLink2.getDisplayUrl()).thenReturn(new URI(fisheyeUrl2));
        when(applicationLink2.getName()).thenReturn("applicationLink2");

        // A single answer is used here, so every read of the store returns both instances.
        when(fishEyeInstanceStore.getAllFishEyeInstances()).thenReturn(Lists.newArrayList(fishEyeInstance1, fishEyeInstance2));
        when(applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class)).thenReturn(Lists.newArrayList(applicationLink1, applicationLink2));

        // These stubs exist only as a fallback, because with matching URLs the expected path is
        // merging, not adding.
        when(ualUpgradeHelper.addApplicationLink(fishEyeInstance1)).thenReturn(applicationLink1);
        when(ualUpgradeHelper.addApplicationLink(fishEyeInstance2)).thenReturn(applicationLink2);

        assertTrue("Unupgraded instances should trigger upgrade", ualUpgradeTask.isNeeded());

        assertFalse("Indexing should not be required for UAL upgrade", ualUpgradeTask.reindexRequired());

        ualUpgradeTask.doUpgrade();

        // Two merges are expected. The any() matchers leave the pairing unchecked here, since the
        // happy case already pins it.
        verify(ualUpgradeHelper, times(2)).mergeApplinksInstance((FishEyeInstance) any(), (ApplicationLink) any());
    }

    public void testRemoveOldStaleFisheyeInstances() throws Exception
    {
        final String fisheyeUrl1 = "http://fisheye1.com:8080/fisheye";
        final String fisheyeUrl2 = "http://fisheye2.com:8080/fisheye";

        when(fishEyeInstance1.getId()).thenReturn(0);
        when(fishEyeInstance1.getUrl()).thenReturn(fisheyeUrl1);
        when(fishEyeInstance1.getEffectiveApiUrl()).thenReturn(fisheyeUrl1);
        // Each instance carries its own application id. getApplicationLink is left unstubbed and
        // returns null, so neither id resolves to a link.
        when(fishEyeInstance1.getApplicationId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(fishEyeInstance2.getId()).thenReturn(1);
        when(fishEyeInstance2.getUrl()).thenReturn(fisheyeUrl2);
        when(fishEyeInstance2.getEffectiveApiUrl()).thenReturn(fisheyeUrl2);
        when(fishEyeInstance2.getApplicationId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(applicationLink1.getId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(applicationLink1.getRpcUrl()).thenReturn(new URI(fisheyeUrl1));
        when(applicationLink1.getDisplayUrl()).thenReturn(new URI(fisheyeUrl1));
        when(applicationLink1.getName()).thenReturn("applicationLink1");
        when(applicationLink2.getId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(applicationLink2.getRpcUrl()).thenReturn(new URI(fisheyeUrl2));
        when(applicationLink2.getDisplayUrl()).thenReturn(new URI(fisheyeUrl2));
        when(applicationLink2.getName()).thenReturn("applicationLink2");
        // Both instances claim a completed upgrade, yet the link list below is empty. This
        // combination is the case the test expects to end in deletion.
        when(fisheyeProperties.getBoolean("fisheye.ual.upgrade.completed", fishEyeInstance1.getId())).thenReturn(true);
        when(fisheyeProperties.getBoolean("fisheye.ual.upgrade.completed", fishEyeInstance2.getId())).thenReturn(true);

        when(fishEyeInstanceStore.getAllFishEyeInstances()).thenReturn(Lists.newArrayList(fishEyeInstance1, fishEyeInstance2));
        // No links exist, so there is nothing any instance could merge with.
        when(applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class)).thenReturn(Lists.newArrayList());

        when(ualUpgradeHelper.addApplicationLink(fishEyeInstance1)).thenReturn(applicationLink1);
        when(ualUpgradeHelper.addApplicationLink(fishEyeInstance2)).thenReturn(applicationLink2);

        ualUpgradeTask.doUpgrade();

        // No link exists, so no merge may happen.
        verify(ualUpgradeHelper, never()).mergeApplinksInstance((FishEyeInstance) any(), (ApplicationLink) any());

        // Each completed instance without a resolvable link is expected to be removed from the
        // store.
        verify(fishEyeInstanceStore).deleteFishEyeInstance(fishEyeInstance1);
        verify(fishEyeInstanceStore).deleteFishEyeInstance(fishEyeInstance2);
    }

    /** When both FE and ApplicationLinks are pre-upgraded but only partially (this == fe1, that === fe2v1, svWeb === fe3):
     * <ul>
     * <li>Use RT UAL mapping to tell who is FE with which App ID</li>
     * <li>Simple Entity mapping FE Host + port to App ID</li>
     * <li>Populate simple entity mapping so this == that, keep this IDs, remove FE and IDs from that</li>
     * <li>Map svWeb to fe3 App ID in UAL</li>
     * <li>Create FE instance for created one</li>
     * </ul>
     */
    public void testUpgradeTaskHasMixedPreviousApplinks() throws Exception
    {
        final String fisheyeUrl1 = "http://fisheye1.com:8080/fisheye";
        final String fisheyeUrl2 = "http://fisheye2.com:8080/fisheye";
        // The alternate URL differs from instance 2's URL, so link 2 cannot match instance 2 by
        // URL.
        final String fisheyeUrl2Alt = "http://fisheye2-alt.com:8080/fisheye";
        // Link 3's URL has no stored instance, because the store below returns only instances 1
        // and 2.
        final String fisheyeUrl3Alt = "http://fisheye3.com";

        final ApplicationId applicationId1 = new ApplicationId(UUID.randomUUID().toString());
        final ApplicationId applicationId2 = new ApplicationId(UUID.randomUUID().toString());

        when(fishEyeInstance1.getId()).thenReturn(0);
        when(fishEyeInstance1.getUrl()).thenReturn(fisheyeUrl1);
        when(fishEyeInstance1.getEffectiveApiUrl()).thenReturn(fisheyeUrl1);
        when(fishEyeInstance2.getId()).thenReturn(1);
        when(fishEyeInstance2.getUrl()).thenReturn(fisheyeUrl2);
        when(fishEyeInstance2.getEffectiveApiUrl()).thenReturn(fisheyeUrl2);
        // Id 3 is stubbed so that an instance created for link 3 has an id of its own.
        when(fishEyeInstance3.getId()).thenReturn(3);
        when(fishEyeInstance3.getUrl()).thenReturn(fisheyeUrl3Alt);
        when(fishEyeInstance3.getEffectiveApiUrl()).thenReturn(fisheyeUrl3Alt);

        when(applicationLink1.getId()).thenReturn(applicationId1);
        when(applicationLink1.getRpcUrl()).thenReturn(new URI(fisheyeUrl1));
        when(applicationLink1.getDisplayUrl()).thenReturn(new URI(fisheyeUrl1));
        when(applicationLink1.getName()).thenReturn("applicationLink1");
        when(applicationLink2.getId()).thenReturn(applicationId2);
        when(applicationLink2.getRpcUrl()).thenReturn(new URI(fisheyeUrl2Alt)); // alt != instance
        when(applicationLink2.getDisplayUrl()).thenReturn(new URI(fisheyeUrl2Alt)); // alt != instance
        when(applicationLink2.getName()).thenReturn("applicationLink2");
        final ApplicationId applicationId3 = new ApplicationId(UUID.randomUUID().toString());
        when(applicationLink3.getId()).thenReturn(applicationId3);
        when(applicationLink3.getRpcUrl()).thenReturn(new URI(fisheyeUrl3Alt));
        when(applicationLink3.getDisplayUrl()).thenReturn(new URI(fisheyeUrl3Alt));
        when(applicationLink3.getName()).thenReturn("applicationLink3");

        when(fishEyeInstanceStore.getAllFishEyeInstances()).thenReturn(Lists.newArrayList(fishEyeInstance1, fishEyeInstance2));
        // Link 2 is missing from the existing links; it only appears as the result of
        // addApplicationLink for instance 2.
        when(applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class)).thenReturn(Lists.newArrayList(applicationLink1, applicationLink3));

        when(ualUpgradeHelper.addApplicationLink(fishEyeInstance1)).thenReturn(applicationLink1);
        when(ualUpgradeHelper.addApplicationLink(fishEyeInstance2)).thenReturn(applicationLink2);

        // Only URL 1 resolves to an application id. Lookups for every other URL return null from
        // the mock.
        when(ualUpgradeHelper.getApplicationIdFromUrl(fisheyeUrl1)).thenReturn(applicationId1);

        // Any setBoolean call with these argument types is handled by the smart-nulls answer.
        doAnswer(RETURNS_SMART_NULLS).when(fisheyeProperties).setBoolean(anyString(), anyString(), (Boolean) any());

        // If the upgrader builds an instance for the unmatched link 3, it receives instance 3
        // rather than null. This call is not verified.
        when(fishEyeInstanceManager.create(applicationLink3)).thenReturn(fishEyeInstance3);

        assertTrue("Unupgraded instances should trigger upgrade", ualUpgradeTask.isNeeded());

        assertFalse("Indexing should not be required for UAL upgrade", ualUpgradeTask.reindexRequired());

        ualUpgradeTask.doUpgrade();

        
        // Instance 1 merges with link 1 because their URLs match. Instance 2 gets a new link,
        // since no existing link shares its URL.
        verify(ualUpgradeHelper).mergeApplinksInstance(fishEyeInstance1, applicationLink1);
        verify(ualUpgradeHelper).addApplicationLink(fishEyeInstance2);

        // Each instance id is associated with its link's id: 0 with the merged link 1, and 1 with
        // link 2, which addApplicationLink returned.
        verify(applicationLinkIdMapper).associate(0, applicationId1);
        verify(applicationLinkIdMapper).associate(1, applicationId2);

        // Both instances are marked upgraded, whether they were merged or newly linked.
        verify(fishEyeInstanceStore).markInstanceUpgraded(fishEyeInstance1);
        verify(fishEyeInstanceStore).markInstanceUpgraded(fishEyeInstance2);
    }

    /**
     * Happy case is to have every FE instance URL map exactly to AL, this edge case is where a single AL maps to different AL.
     * Next to that, if user deletes second AL, it still works, since we just need to associated ID when FE already exists.
     */
    public void testDuringUpgradeNewFishEyeInstanceShouldNotBeCreatedForExistingAppLinkThatUsesADifferentUrl() throws Exception
    {
        // The two URLs differ, so a URL lookup cannot pair them. The pairing has to come from the
        // application id instead.
        final String shortUrl = "http://reposcan.example";
        final String completeUrl = "http://reposcan.corp.example";

        // These local mocks are independent of the fields, so none of the setUp stubbing applies
        // to them.
        FishEyeInstance instanceToUpgrade = mock(FishEyeInstance.class);
        when(instanceToUpgrade.getUrl()).thenReturn(completeUrl);
        when(instanceToUpgrade.getApiUrl()).thenReturn(completeUrl);
        when(instanceToUpgrade.getEffectiveApiUrl()).thenReturn(completeUrl);

        ApplicationLink linkUsingShortUrl = mock(ApplicationLink.class);
        ApplicationId shortUrlAppId = new ApplicationId(UUID.randomUUID().toString());
        when(linkUsingShortUrl.getId()).thenReturn(shortUrlAppId);
        // The link's RPC URL is the short one, which differs from the instance's URL.
        when(linkUsingShortUrl.getRpcUrl()).thenReturn(URI.create(shortUrl));

        // For short URL it would be already associated with app id short
        when(ualUpgradeHelper.getApplicationIdFromUrl(shortUrl)).thenReturn(shortUrlAppId);
        // The trick is, we still don't know how to tell which FE we should map to short app id
        when(ualUpgradeHelper.getApplicationIdFromUrl(completeUrl)).thenReturn(shortUrlAppId);

        // And already existing app links we have mapped
        Map<String, ApplicationLink> linksByUrl = Maps.newHashMap();
        // Only the short URL is a key, so the instance's complete URL finds nothing by URL.
        linksByUrl.put(canonicalizeHelper.canonicalize(shortUrl), linkUsingShortUrl);
        Map<ApplicationId, ApplicationLink> linksById = Maps.newHashMap();
        linksById.put(shortUrlAppId, linkUsingShortUrl);

        // This is called directly, bypassing the task, and with mutable maps so the test can see
        // which entries were removed.
        ualUpgrader.addOrMergeToApplinks(Collections.singletonList(instanceToUpgrade), linksByUrl, linksById);
        // The matched link is consumed from both maps
        assertEquals(0, linksByUrl.size());
        assertEquals(0, linksById.size());
        // The instance was matched through the id lookup, so no new link may be created for it.
        verify(ualUpgradeHelper, never()).addApplicationLink((FishEyeInstance) any());
        // The instance merges with the short-URL link even though their URLs differ, because the
        // id the helper returned for its URL found that link.
        verify(ualUpgradeHelper).mergeApplinksInstance(instanceToUpgrade, linkUsingShortUrl);

        // Case 2, completely new FE (if it would exist, it would get linked in Case 1 to a short url anyway)
        reset(ualUpgradeHelper);
        // The reset above cleared both the helper's stubs and its recorded calls. The never and
        // single-call checks below therefore count only this second run, and this stub must be set
        // again.
        when(ualUpgradeHelper.addApplicationLink(instanceToUpgrade)).thenReturn(linkUsingShortUrl);
        // However, at first step we lookup if FE has app id set by URL
        when(ualUpgradeHelper.getApplicationIdFromUrl(anyString())).thenReturn(null);

        // Both maps are already empty from the first run and every id lookup now returns null, so
        // neither URL nor id can match.
        ualUpgrader.addOrMergeToApplinks(Collections.singletonList(instanceToUpgrade), linksByUrl, linksById);
        // The maps stay empty, which shows that a link created by addApplicationLink is not added
        // back into them.
        assertEquals(0, linksByUrl.size());
        assertEquals(0, linksById.size());
        // No AL is matching FE url, and it does not have an id set
        verify(ualUpgradeHelper, never()).mergeApplinksInstance((FishEyeInstance) any(), (ApplicationLink) any());
        // Creating one new link is the only way left to cover the instance.
        verify(ualUpgradeHelper).addApplicationLink(instanceToUpgrade);
    }
}
