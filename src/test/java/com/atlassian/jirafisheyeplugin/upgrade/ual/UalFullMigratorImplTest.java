/*
 * Checks that a full migration run copies FishEye/Crucible settings onto every application link.
 * setUp connects three mock application links to three mock legacy instances through matching ids:
 * link id → id mapper → instance number → instance store. It makes the property enumerator report
 * global plus per-instance properties for any instance, and marks Crucible as enabled with "1" for
 * each instance. The test then runs migrate() and verifies that each link got one putProperty per
 * property key, with the Crucible flag stored as the ENABLED state name.
 */
package com.atlassian.jirafisheyeplugin.upgrade.ual;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStoreImpl;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.crucible.CrucibleProjectStore;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyePropertyKeys;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeRepositoryStore;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.ual.ApplicationLinkIdMapper;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.UUID;

import junit.framework.TestCase;

import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static com.google.common.collect.Iterables.concat;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class UalFullMigratorImplTest extends TestCase
{
    @Mock
    private CrucibleProjectStore crucibleProjectStore;

    @Mock
    private FishEyeInstanceStore fishEyeInstanceStore;

    @Mock
    private FishEyeRepositoryStore fishEyeRepositoryStore;

    @Mock
    private FishEyeProperties fishEyeProperties;

    @Mock
    private ApplicationLinkService applicationLinkService;

    @Mock
    private ApplicationLinkIdMapper applicationLinkIdMapper;

    @Mock
    private ApplicationLink applicationLink1;

    @Mock
    private ApplicationLink applicationLink2;

    @Mock
    private ApplicationLink applicationLink3;

    @Mock
    private FishEyeInstance fishEyeInstance1;

    @Mock
    private FishEyeInstance fishEyeInstance2;

    @Mock
    private FishEyeInstance fishEyeInstance3;

    /**
     * Stubbed for any instance, so all three instances report the same property list.
     */
    @Mock
    private FishEyePropertyEnumerator fishEyePropertyEnumerator;

    // Under test
    private UalFullMigrator ualFullMigrator;

    @Override
    public void setUp() throws Exception {
        // Must run before any when(...) call, because the @Mock fields stay null until this
        // populates them.
        MockitoAnnotations.initMocks(this);

        //*************************************************************************************************
        // arrange
        //*************************************************************************************************
        when(applicationLinkService.getApplicationLinks(FishEyeCrucibleApplicationType.class)).thenReturn(Lists.newArrayList(applicationLink1, applicationLink2, applicationLink3));
        // Instance ids 1 to 3 are the numbers that the instance store and the id mapper stubs
        // below are keyed on.
        when(fishEyeInstance1.getId()).thenReturn(1);
        when(fishEyeInstance2.getId()).thenReturn(2);
        when(fishEyeInstance3.getId()).thenReturn(3);
        // Each link is given one ApplicationId object created here, and every later getId()
        // returns that same object, so the mapper stubs built from getId() match any lookup made
        // with the link's own id.
        when(applicationLink1.getId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(applicationLink2.getId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(applicationLink3.getId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(fishEyeInstanceStore.getFishEyeInstance(1)).thenReturn(fishEyeInstance1);
        when(fishEyeInstanceStore.getFishEyeInstance(2)).thenReturn(fishEyeInstance2);
        when(fishEyeInstanceStore.getFishEyeInstance(3)).thenReturn(fishEyeInstance3);
        // Example chain: applicationLink2's id maps to 2, getFishEyeInstance(2) returns
        // fishEyeInstance2, and that instance's id is 2 again.
        when(applicationLinkIdMapper.fromApplicationId(applicationLink1.getId())).thenReturn(1);
        when(applicationLinkIdMapper.fromApplicationId(applicationLink2.getId())).thenReturn(2);
        when(applicationLinkIdMapper.fromApplicationId(applicationLink3.getId())).thenReturn(3);
        // The union collapses a key present in both sets into one entry, so each property is
        // expected only once per link.
        final Iterable<MigrationInstanceProperty> properties = concat(Sets.<MigrationInstanceProperty>union(GlobalProperty.GLOBAL_PROPERTIES, FishEyePropertyKeys.INSTANCE_PROPERTIES));
        // The anonymous Iterable hands out a new iterator on every iterator() call, so the same
        // returned value can be walked again from the first property.
        when(fishEyePropertyEnumerator.getPropertiesFor(Matchers.<FishEyeInstance>any())).thenReturn(
                new Iterable<MigrationInstanceProperty>() {
                    @Override
                    public Iterator<MigrationInstanceProperty> iterator() {
                        return properties.iterator();
                    }
                }
        );
        // "1" is the raw legacy value; the assertion below expects it to arrive on the link as the
        // ENABLED enum name instead.
        when(fishEyeProperties.getString("fisheye.crucible.enabled", fishEyeInstance1.getId())).thenReturn("1");
        when(fishEyeProperties.getString("fisheye.crucible.enabled", fishEyeInstance2.getId())).thenReturn("1");
        when(fishEyeProperties.getString("fisheye.crucible.enabled", fishEyeInstance3.getId())).thenReturn("1");

        // Only the first five collaborators are supplied; the remaining eight constructor
        // arguments are null.
        ualFullMigrator = new UalFullMigratorImpl(fishEyeInstanceStore, fishEyeProperties, applicationLinkService, applicationLinkIdMapper, fishEyePropertyEnumerator, null, null, null, null, null, null, null, null);
    }

    public void testThatMigrationCopiesPropertiesOver() throws Exception {
        //*************************************************************************************************
        // act
        //*************************************************************************************************
        ualFullMigrator.migrate();

        //*************************************************************************************************
        // assert
        //*************************************************************************************************

        verify(applicationLinkService).getApplicationLinks(FishEyeCrucibleApplicationType.class);
        for (ApplicationLink eachApplicationLink : ImmutableList.of(applicationLink1, applicationLink2, applicationLink3)) {
            for (GlobalProperty globalProperty : GlobalProperty.GLOBAL_PROPERTIES) {
                // verify without a times() argument requires exactly one matching call, and any()
                // lets the value be anything, so this checks only that the key was written once.
                verify(eachApplicationLink).putProperty(eq(globalProperty.getKey()), any());
            }
            for (MigrationInstanceProperty instanceProperty : FishEyePropertyKeys.INSTANCE_PROPERTIES) {
                verify(eachApplicationLink).putProperty(eq(instanceProperty.getKey()), any());
                // The checks above and below both match the same single call, so a Crucible value
                // other than the ENABLED name passes the key check but fails this one.
                if (instanceProperty.getKey().equals("fisheye.crucible.enabled"))
                    verify(eachApplicationLink).putProperty("fisheye.crucible.enabled", FishEyeInstanceStoreImpl.CrucibleEnabledState.ENABLED.name());
            }
        }
    }
}
