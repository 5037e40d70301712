/*
 * Exercises FishEyeManagerImpl with jMock proxies in place of its collaborators, covering four
 * behaviours: dropping changesets whose messages name issues that cannot be browsed, deciding
 * whether Crucible is enabled for a project, picking a base URL for a set of repositories, and
 * deciding whether the summary is hidden. Each test builds its mocks and hands the manager's
 * eleven-argument constructor only the collaborators it needs, with null in the other slots. Many
 * tests also subclass the manager anonymously to swap issue-key parsing, repository lookup,
 * upgrades or the dev status service getter for fixed answers. The featureManager field is rebuilt
 * in setUp, so feature keys switched on in one test never carry into the next.
 */
package com.atlassian.jirafisheyeplugin.domain.fisheye;

import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.core.util.collection.EasyList;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.mock.MockFeatureManager;
import com.atlassian.jira.plugin.devstatus.api.DevStatusSupportedApplicationLinkService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.config.crucible.CrucibleProjectStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.upgrade.FishEyeUpgradeManager;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.jmock.Mock;

public class TestFishEyeManagerImpl extends AbstractFishEyePluginTest {

    /**
     * Feature flags read by hasNoSummary; a MockFeatureManager whose enabled-key set the tests
     * change directly to turn the fisheye tab flag on.
     */
    private MockFeatureManager featureManager;

    @Override
    protected void setUp() throws Exception {
        // The base class setup runs first. The feature manager is then replaced with a fresh one,
        // so a flag added by an earlier test method is gone before the next one starts.
        super.setUp();
        featureManager = new MockFeatureManager();
    }

    public void testFilterByBrowseIssuePermission() {
        // The issue keys in each message decide the outcome: changeset1 names TST-1 and TST-3,
        // changeset2 names TST-2 and TST-3, and changeset3 names all three. Only the message text
        // is parsed for keys here; the file list is empty.
        final Changeset changeset1 = new Changeset("rep", "1", "tim", new Date(),
                "TST-1, TST-3: What's for breakfast piglet?", Collections.EMPTY_LIST, null, false, "branch");
        final Changeset changeset2 = new Changeset("rep", "2", "tim", new Date(),
                "TST-2, TST-3: I don't know pooh, what's for breakfast?", Collections.EMPTY_LIST, null, false, "branch");
        final Changeset changeset3 = new Changeset("rep", "3", "tim", new Date(),
                "TST-1, (TST-2) & TST-3: Honey?", Collections.EMPTY_LIST, null, false, "branch");

        // A mutable list, because the filter removes entries from the collection it is given, and
        // the assertions read the result back through changesets.getChangesets().
        final List<Changeset> csList = Lists.newArrayList(changeset1, changeset2, changeset3);

        final ChangeSets changesets = new ChangeSets(csList, Collections.EMPTY_LIST);

        // These issue mocks carry no expectations. They only give each key a distinct object, so
        // the permission mock can match on which issue is being asked about.
        final Mock mockIssue1 = new Mock(MutableIssue.class);
        final Mock mockIssue2 = new Mock(MutableIssue.class);
        final Mock mockIssue3 = new Mock(MutableIssue.class);

        final MutableIssue issue1 = getProxy(mockIssue1);
        final MutableIssue issue2 = getProxy(mockIssue2);
        final MutableIssue issue3 = getProxy(mockIssue3);

        // Each key resolves to its own issue, so the permission answer for a key is fixed by which
        // issue object is returned here.
        final Mock issueManager = new Mock(IssueManager.class);
        issueManager.expects(atLeastOnce()).method("getIssueObject").with(eq("TST-1")).will(returnValue(issue1));
        issueManager.expects(atLeastOnce()).method("getIssueObject").with(eq("TST-2")).will(returnValue(issue2));
        issueManager.expects(atLeastOnce()).method("getIssueObject").with(eq("TST-3")).will(returnValue(issue3));

        final Mock permissionManager = new Mock(PermissionManager.class);

        // user can read TST-1
        permissionManager.expects(atLeastOnce()).method("hasPermission").with(eq(Permissions.BROWSE), eq(issue1), ANYTHING).will(returnValue(true));
        // user can't read TST-2
        permissionManager.expects(atLeastOnce()).method("hasPermission").with(eq(Permissions.BROWSE), eq(issue2), ANYTHING).will(returnValue(false));
        // user can read TST-3
        permissionManager.expects(atLeastOnce()).method("hasPermission").with(eq(Permissions.BROWSE), eq(issue3), ANYTHING).will(returnValue(true));

        final Mock mockRefreshManager = new Mock(RefreshManager.class);

        // The permission, issue, refresh and feature managers are supplied in the first, second,
        // ninth and tenth slots; every other slot is null.
        FishEyeManagerImpl manager = new FishEyeManagerImpl(getProxy(permissionManager), getProxy(issueManager), null, null, null, null, null, null,
                getProxy(mockRefreshManager), featureManager, null) {
            // Given an empty body, so a configuration refresh during the test has no effect.
            public void refreshConfig() {

            }

            // Replaces the real key parsing with a simple pattern: one or more letters, a hyphen,
            // then digits. For "TST-1, (TST-2) & TST-3: Honey?" it finds TST-1, TST-2 and TST-3;
            // surrounding punctuation does not block a match. The HashSet collapses a key repeated
            // in one message, so each key is looked up once per changeset.
            protected Collection getIssueKeysFromString(String string) {
                final Pattern pattern = Pattern.compile("[A-Za-z]+-\\d+");
                final Matcher m = pattern.matcher(string);
                Collection matches = new HashSet();
                while (m.find()) {
                    matches.add(m.group());
                }
                return matches;
            }
        };

        // The second argument is null, which the permission mock matches with ANYTHING. A true
        // result means at least one changeset was removed. changeset1 survives because TST-1 and
        // TST-3 are both browsable. changeset2 and changeset3 are both removed, so one unreadable
        // key (TST-2) is enough to drop a changeset even when its other keys are readable.
        assertTrue(manager.filterByBrowseIssuePermission(changesets.getChangesets(), null));

        final Collection results = changesets.getChangesets();
        assertEquals(1, results.size());
        // The removal happens in place: the same collection read back from changesets now holds
        // only changeset1.
        assertTrue(results.contains(changeset1));
        assertFalse(results.contains(changeset2));
        assertFalse(results.contains(changeset3));

        // if we call it again, nothing more should be filtered
        assertFalse(manager.filterByBrowseIssuePermission(changesets.getChangesets(), null));
        // The false result shows that a pass which removes nothing reports false. The surviving
        // list still holds only changeset1, because its keys were already found browsable.
        final Collection results2 = changesets.getChangesets();
        assertEquals(1, results2.size());
        assertTrue(results2.contains(changeset1));
        assertFalse(results2.contains(changeset2));
        assertFalse(results2.contains(changeset3));
    }

    /**
     * Same changesets as the previous test, but TST-3 is now unbrowsable too. Every changeset
     * therefore names at least one forbidden key, and all of them must go.
     */
    public void testFilterByBrowseIssuePermissionMultipleForbiddenIssueKeys() {
        final Changeset changeset1 = new Changeset("rep", "1", "tim", new Date(),
                "TST-1, TST-3: What's for breakfast piglet?", Collections.EMPTY_LIST, null, false, "branch");
        final Changeset changeset2 = new Changeset("rep", "2", "tim", new Date(),
                "TST-2, TST-3: I don't know pooh, what's for breakfast?", Collections.EMPTY_LIST, null, false, "branch");
        final Changeset changeset3 = new Changeset("rep", "3", "tim", new Date(),
                "TST-1, (TST-2) & TST-3: Honey?", Collections.EMPTY_LIST, null, false, "branch");

        final List<Changeset> csList = Lists.newArrayList(changeset1, changeset2, changeset3);

        final ChangeSets changesets = new ChangeSets(csList, Collections.EMPTY_LIST);

        final Mock mockIssue1 = new Mock(MutableIssue.class);
        final Mock mockIssue2 = new Mock(MutableIssue.class);
        final Mock mockIssue3 = new Mock(MutableIssue.class);

        final MutableIssue issue1 = getProxy(mockIssue1);
        final MutableIssue issue2 = getProxy(mockIssue2);
        final MutableIssue issue3 = getProxy(mockIssue3);

        final Mock issueManager = new Mock(IssueManager.class);
        issueManager.expects(atLeastOnce()).method("getIssueObject").with(eq("TST-1")).will(returnValue(issue1));
        issueManager.expects(atLeastOnce()).method("getIssueObject").with(eq("TST-2")).will(returnValue(issue2));
        issueManager.expects(atLeastOnce()).method("getIssueObject").with(eq("TST-3")).will(returnValue(issue3));

        final Mock permissionManager = new Mock(PermissionManager.class);

        // user can read TST-1
        permissionManager.expects(atLeastOnce()).method("hasPermission").with(eq(Permissions.BROWSE), eq(issue1), ANYTHING).will(returnValue(true));
        // user can't read TST-2
        permissionManager.expects(atLeastOnce()).method("hasPermission").with(eq(Permissions.BROWSE), eq(issue2), ANYTHING).will(returnValue(false));
        // user can't read TST-3
        permissionManager.expects(atLeastOnce()).method("hasPermission").with(eq(Permissions.BROWSE), eq(issue3), ANYTHING).will(returnValue(false));

        final Mock mockRefreshManager = new Mock(RefreshManager.class);

        FishEyeManagerImpl manager = new FishEyeManagerImpl(getProxy(permissionManager), getProxy(issueManager), null, null, null, null, null, null,
                getProxy(mockRefreshManager), featureManager, null) {
            public void refreshConfig() {

            }

            // Same letters-hyphen-digits parsing as in the first test, so only the permission
            // answers differ between the two cases.
            protected Collection getIssueKeysFromString(String string) {
                final Pattern pattern = Pattern.compile("[A-Za-z]+-\\d+");
                final Matcher m = pattern.matcher(string);
                Collection matches = new HashSet();
                while (m.find()) {
                    matches.add(m.group());
                }
                return matches;
            }
        };

        // the first call filters out changesets
        assertTrue(manager.filterByBrowseIssuePermission(changesets.getChangesets(), null));

        // changesets containing forbidden issue keys will be filtered
        assertEquals(0, changesets.getChangesets().size());


        // if we call it again, nothing more should be filtered
        assertFalse(manager.filterByBrowseIssuePermission(changesets.getChangesets(), null));
        // Filtering an empty collection removes nothing, so it reports false, and the list stays
        // empty.
        assertEquals(0, changesets.getChangesets().size());
    }

    /**
     * Two instances: cruInstance reports isCru true and feInstance reports false. rep2 lives on
     * cruInstance, so one Crucible-capable repository among the project's three is enough to make
     * the result true.
     */
    public void testIsCrucibleEnabledForProjectTrue() {
        final Mock mockCruInstance = new Mock(FishEyeInstance.class);
        final FishEyeInstance cruInstance = getProxy(mockCruInstance);


        final Mock mockFeInstance = new Mock(FishEyeInstance.class);
        final FishEyeInstance feInstance = getProxy(mockFeInstance);

        final Mock mockProject = new Mock(Project.class);
        final Project project = getProxy(mockProject);

        final Mock mockFisheyeInstanceStore = new Mock(FishEyeInstanceStore.class);
        final FishEyeInstanceStore instanceStore = getProxy(mockFisheyeInstanceStore);

        final Mock mockCrucibleProjectStore = new Mock(CrucibleProjectStore.class);
        final CrucibleProjectStore crucibleProjectStore = getProxy(mockCrucibleProjectStore);

        // once() on cruInstance means jMock 1 rejects a second isCru call, so the manager may ask
        // that instance at most once. feInstance accepts repeated calls.
        mockCruInstance.expects(once()).method("isCru").withNoArguments().will(returnValue(true));
        mockFeInstance.expects(atLeastOnce()).method("isCru").withNoArguments().will(returnValue(false));
        // getKey may be called once and yields JFEP. The overridden getRepositoriesForProject
        // asserts that this exact key reaches it.
        mockProject.expects(once()).method("getKey").withNoArguments().will(returnValue("JFEP"));
        // The store lists both instances, and the default Crucible project key is stubbed as null
        // for any argument, so the check cannot rely on a configured default project.
        mockFisheyeInstanceStore.expects(atLeastOnce()).method("getAllFishEyeInstances").withNoArguments().will(returnValue(Lists.newArrayList(feInstance, cruInstance)));
        mockCrucibleProjectStore.expects(atLeastOnce()).method("getDefaultCrucibleProjectKey").withAnyArguments().will(returnValue(null));

        final FishEyeRepository rep0 = new FishEyeRepositoryImpl(feInstance, "rep0", Collections.EMPTY_SET);
        final FishEyeRepository rep1 = new FishEyeRepositoryImpl(feInstance, "rep1", Collections.EMPTY_SET);
        final FishEyeRepository rep2 = new FishEyeRepositoryImpl(cruInstance, "rep2", Collections.EMPTY_SET);

        // here we will return three reps on two instances
        final FishEyeManagerImpl manager = new FishEyeManagerImpl(null, null, null, instanceStore, null, null, null, crucibleProjectStore, null, featureManager, null) {
            // Returns fixed repositories instead of looking them up. The TestCase assertion inside
            // fails the test if the manager asks for any key other than the project's.
            public Collection getRepositoriesForProject(String key) {

                TestCase.assertEquals("JFEP", key);

                return EasyList.build(rep0, rep1, rep2);
            }

            // There are no standalone Crucible instances, so only rep2's instance can make the
            // result true.
            public Collection getCrucibleStandaloneInstances() {
                return Collections.EMPTY_LIST;
            }
        };

        assertTrue(manager.isCrucibleEnabled(project));
    }

    /**
     * Every repository sits on feInstance, whose isCru is false, and there are no standalone
     * instances, so nothing enables Crucible and the result is false.
     */
    public void testIsCrucibleEnabledForProjectFalse() {
        final Mock mockFeInstance = new Mock(FishEyeInstance.class);
        final FishEyeInstance feInstance = getProxy(mockFeInstance);

        final Mock mockProject = new Mock(Project.class);
        final Project project = getProxy(mockProject);

        final Mock mockFisheyeInstanceStore = new Mock(FishEyeInstanceStore.class);
        final FishEyeInstanceStore instanceStore = getProxy(mockFisheyeInstanceStore);

        final Mock mockCrucibleProjectStore = new Mock(CrucibleProjectStore.class);
        final CrucibleProjectStore crucibleProjectStore = getProxy(mockCrucibleProjectStore);

        mockFeInstance.expects(atLeastOnce()).method("isCru").withNoArguments().will(returnValue(false));
        mockProject.expects(once()).method("getKey").withNoArguments().will(returnValue("JFEP"));
        mockFisheyeInstanceStore.expects(atLeastOnce()).method("getAllFishEyeInstances").withNoArguments().will(returnValue(Lists.newArrayList(feInstance)));
        mockCrucibleProjectStore.expects(atLeastOnce()).method("getDefaultCrucibleProjectKey").withAnyArguments().will(returnValue(null));

        // All three repositories share the one non-Crucible instance. Having several repositories
        // does not change the answer when none of them is on a Crucible instance.
        final FishEyeRepository rep0 = new FishEyeRepositoryImpl(feInstance, "rep0", Collections.EMPTY_SET);
        final FishEyeRepository rep1 = new FishEyeRepositoryImpl(feInstance, "rep1", Collections.EMPTY_SET);
        final FishEyeRepository rep2 = new FishEyeRepositoryImpl(feInstance, "rep2", Collections.EMPTY_SET);

        // here we will return three reps on one fisheye instance
        final FishEyeManagerImpl manager = new FishEyeManagerImpl(null, null, null, instanceStore, null, null, null, crucibleProjectStore, null, featureManager, null) {
            public Collection getRepositoriesForProject(String key) {

                TestCase.assertEquals("JFEP", key);

                return EasyList.build(rep0, rep1, rep2);
            }

            public Collection getCrucibleStandaloneInstances() {
                return Collections.EMPTY_LIST;
            }
        };

        assertFalse(manager.isCrucibleEnabled(project));
    }

    /**
     * The project has no repositories at all. The only route to true is the standalone instance
     * list, whose single instance reports isCru true.
     */
    public void testIsCrucibleEnabledForProjectStandalone() {
        final Mock mockFeInstance = new Mock(FishEyeInstance.class);
        final FishEyeInstance feInstance = getProxy(mockFeInstance);

        final Mock mockProject = new Mock(Project.class);
        final Project project = getProxy(mockProject);

        final Mock mockFisheyeInstanceStore = new Mock(FishEyeInstanceStore.class);
        final FishEyeInstanceStore instanceStore = getProxy(mockFisheyeInstanceStore);

        final Mock mockCrucibleProjectStore = new Mock(CrucibleProjectStore.class);
        final CrucibleProjectStore crucibleProjectStore = getProxy(mockCrucibleProjectStore);

        mockFeInstance.expects(atLeastOnce()).method("isCru").withNoArguments().will(returnValue(true));
        mockProject.expects(once()).method("getKey").withNoArguments().will(returnValue("JFEP"));
        mockFisheyeInstanceStore.expects(atLeastOnce()).method("getAllFishEyeInstances").withNoArguments().will(returnValue(Lists.newArrayList(feInstance)));
        mockCrucibleProjectStore.expects(atLeastOnce()).method("getDefaultCrucibleProjectKey").withAnyArguments().will(returnValue(null));

        // here we will return no reps from a project and a standalone instance for the same project
        final FishEyeManagerImpl manager = new FishEyeManagerImpl(null, null, null, instanceStore, null, null, null, crucibleProjectStore, null, featureManager, null) {
            public Collection getRepositoriesForProject(String key) {
                return Collections.EMPTY_LIST;
            }

            public Collection getCrucibleStandaloneInstances() {
                return EasyList.build(feInstance);
            }
        };

        assertTrue(manager.isCrucibleEnabled(project));
    }

    /**
     * A single repository: the URL of that repository's instance is returned, not the default
     * instance's URL.
     */
    public void testResolveFishEyeBaseUrlOneRep() {
        final Mock mockDefaultFishEyeInstance = new Mock(FishEyeInstance.class);
        final FishEyeInstance defaultFishEyeInstance = getProxy(mockDefaultFishEyeInstance);
        // The default instance and the store lookup are stubbed with once(), which limits each to
        // one call whichever branch the manager takes.
        mockDefaultFishEyeInstance.expects(once()).method("getUrl").withNoArguments().will(returnValue("http://default.net"));

        final Mock mockFishEyeInstanceStore = new Mock(FishEyeInstanceStore.class);
        final FishEyeInstanceStore fishEyeInstanceStore = getProxy(mockFishEyeInstanceStore);
        mockFishEyeInstanceStore.expects(once()).method("getDefaultFishEyeInstance").withNoArguments().will(returnValue(defaultFishEyeInstance));

        final Mock mockFishEyeInstance = new Mock(FishEyeInstance.class);
        final FishEyeInstance fishEyeInstance = getProxy(mockFishEyeInstance);

        final Mock mockFishEyeRepository = new Mock(FishEyeRepository.class);
        final FishEyeRepository fishEyeRepository = getProxy(mockFishEyeRepository);

        mockFishEyeInstance.expects(once()).method("getUrl").withNoArguments().will(returnValue("http://testurl.example.com/"));

        mockFishEyeRepository.expects(once()).method("getInstance").withNoArguments().will(returnValue(fishEyeInstance));

        final Collection reps = EasyList.build(fishEyeRepository);

        final Mock mockRefreshManager = new Mock(RefreshManager.class);
        // The real manager is used with no overrides; only the instance store, refresh manager and
        // feature manager are supplied.
        FishEyeManager fisheyeManager = new FishEyeManagerImpl(null, null, null, fishEyeInstanceStore, null, null, null, null,
                getProxy(mockRefreshManager), featureManager, null);

        assertEquals("http://testurl.example.com/", fisheyeManager.resolveFishEyeBaseUrl(reps));
    }

    /**
     * Two repositories on the same instance agree on one URL, so that URL is returned instead of
     * the default.
     */
    public void testResolveFishEyeBaseUrlMultipleRepsOnSameInstance() {
        final Mock mockDefaultFishEyeInstance = new Mock(FishEyeInstance.class);
        final FishEyeInstance defaultFishEyeInstance = getProxy(mockDefaultFishEyeInstance);
        mockDefaultFishEyeInstance.expects(once()).method("getUrl").withNoArguments().will(returnValue("http://default.net"));

        final Mock mockFishEyeInstanceStore = new Mock(FishEyeInstanceStore.class);
        final FishEyeInstanceStore fishEyeInstanceStore = getProxy(mockFishEyeInstanceStore);
        mockFishEyeInstanceStore.expects(once()).method("getDefaultFishEyeInstance").withNoArguments().will(returnValue(defaultFishEyeInstance));

        final Mock mockFishEyeInstance = new Mock(FishEyeInstance.class);
        final FishEyeInstance fishEyeInstance = getProxy(mockFishEyeInstance);

        final Mock mockFishEyeRepository = new Mock(FishEyeRepository.class);
        final FishEyeRepository fishEyeRepository = getProxy(mockFishEyeRepository);

        final Mock mockFishEyeRepository2 = new Mock(FishEyeRepository.class);
        final FishEyeRepository fishEyeRepository2 = getProxy(mockFishEyeRepository2);

        // Stubbed with atLeastOnce so the shared instance's URL can be read once per repository
        // without breaking the expectation.
        mockFishEyeInstance.expects(atLeastOnce()).method("getUrl").withNoArguments().will(returnValue("http://testurl.example.com/"));

        mockFishEyeRepository.expects(atLeastOnce()).method("getInstance").withNoArguments().will(returnValue(fishEyeInstance));
        mockFishEyeRepository2.expects(atLeastOnce()).method("getInstance").withNoArguments().will(returnValue(fishEyeInstance));

        final Collection reps = EasyList.build(fishEyeRepository, fishEyeRepository2);

        final Mock mockRefreshManager = new Mock(RefreshManager.class);
        FishEyeManager fisheyeManager = new FishEyeManagerImpl(null, null, null, fishEyeInstanceStore, null, null, null, null,
                getProxy(mockRefreshManager), featureManager, null);

        assertEquals("http://testurl.example.com/", fisheyeManager.resolveFishEyeBaseUrl(reps));
    }

    /**
     * Repositories on two instances with different URLs: no single instance URL fits both, so the
     * result falls back to the default instance's URL.
     */
    public void testResolveFishEyeBaseUrlMultipleRepsOnDifferentInstances() throws Exception {
        final Mock mockFishEyeConfig = new Mock(FishEyeConfig.class);
        final FishEyeConfig fishEyeConfig = getProxy(mockFishEyeConfig);
        // Here a FishEyeConfig goes in the sixth constructor slot. Its wiki rendering flag is
        // stubbed false with once(), so it may be read at most once.
        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(false));

        final Mock mockDefaultFishEyeInstance = new Mock(FishEyeInstance.class);
        final FishEyeInstance defaultFishEyeInstance = getProxy(mockDefaultFishEyeInstance);
        mockDefaultFishEyeInstance.expects(once()).method("getUrl").withNoArguments().will(returnValue("http://default.example.com/"));

        final Mock mockFishEyeInstanceStore = new Mock(FishEyeInstanceStore.class);
        final FishEyeInstanceStore fishEyeInstanceStore = getProxy(mockFishEyeInstanceStore);
        mockFishEyeInstanceStore.expects(once()).method("getDefaultFishEyeInstance").withNoArguments().will(returnValue(defaultFishEyeInstance));

        final Mock mockFishEyeInstance = new Mock(FishEyeInstance.class);
        final FishEyeInstance fishEyeInstance = getProxy(mockFishEyeInstance);

        final Mock mockFishEyeInstance2 = new Mock(FishEyeInstance.class);
        final FishEyeInstance fishEyeInstance2 = getProxy(mockFishEyeInstance2);

        final Mock mockFishEyeRepository = new Mock(FishEyeRepository.class);
        final FishEyeRepository fishEyeRepository = getProxy(mockFishEyeRepository);

        final Mock mockFishEyeRepository2 = new Mock(FishEyeRepository.class);
        final FishEyeRepository fishEyeRepository2 = getProxy(mockFishEyeRepository2);

        mockFishEyeInstance.expects(atLeastOnce()).method("getUrl").withNoArguments().will(returnValue("http://testurl.example.com/"));
        mockFishEyeInstance2.expects(atLeastOnce()).method("getUrl").withNoArguments().will(returnValue("http://different.example.com/"));

        mockFishEyeRepository.expects(atLeastOnce()).method("getInstance").withNoArguments().will(returnValue(fishEyeInstance));
        mockFishEyeRepository2.expects(atLeastOnce()).method("getInstance").withNoArguments().will(returnValue(fishEyeInstance2));

        final Collection reps = EasyList.build(fishEyeRepository, fishEyeRepository2);

        final Mock mockRefreshManager = new Mock(RefreshManager.class);
        // The anonymous subclass only disables upgrades; the URL resolution logic itself is not
        // overridden.
        FishEyeManagerImpl fisheyeManager = new FishEyeManagerImpl(null, null, null, fishEyeInstanceStore, null, fishEyeConfig, null, null,
                getProxy(mockRefreshManager), featureManager, null) {
            protected void doUpgrades(FishEyeUpgradeManager upgradeManager) {
                // do nothing so the upgrade manager need not be mocked
            }
        };

        assertEquals("http://default.example.com/", fisheyeManager.resolveFishEyeBaseUrl(reps));
    }

    /**
     * An empty repository collection offers no instance to take a URL from, so the default
     * instance's URL is expected.
     */
    public void testResolveFishEyeBaseUrlNoConfiguredRepositories() throws Exception {
        final Mock mockFishEyeConfig = new Mock(FishEyeConfig.class);
        final FishEyeConfig fishEyeConfig = getProxy(mockFishEyeConfig);
        mockFishEyeConfig.expects(once()).method("isWikiRenderingEnabled").withNoArguments().will(returnValue(false));

        final Mock mockDefaultFishEyeInstance = new Mock(FishEyeInstance.class);
        final FishEyeInstance defaultFishEyeInstance = getProxy(mockDefaultFishEyeInstance);
        mockDefaultFishEyeInstance.expects(once()).method("getUrl").withNoArguments().will(returnValue("http://default.example.com/"));

        final Mock mockFishEyeInstanceStore = new Mock(FishEyeInstanceStore.class);
        final FishEyeInstanceStore fishEyeInstanceStore = getProxy(mockFishEyeInstanceStore);
        mockFishEyeInstanceStore.expects(once()).method("getDefaultFishEyeInstance").withNoArguments().will(returnValue(defaultFishEyeInstance));

        final Collection reps = Collections.EMPTY_LIST;

        final Mock mockRefreshManager = new Mock(RefreshManager.class);
        FishEyeManagerImpl fisheyeManager = new FishEyeManagerImpl(null, null, null, fishEyeInstanceStore, null, fishEyeConfig, null, null,
                getProxy(mockRefreshManager), featureManager, null) {
            protected void doUpgrades(FishEyeUpgradeManager upgradeManager) {
                // do nothing so the upgrade manager need not be mocked
            }
        };

        assertEquals("http://default.example.com/", fisheyeManager.resolveFishEyeBaseUrl(reps));
    }

    /**
     * hasNoSummary must be true when hasApplicationTypeFull2LOSupport returns false for
     * FishEyeCrucibleApplicationType and the fisheye tab flag is off.
     */
    public void testNoSummaryWillReturnTrueIfNotAllAppsSupportDevStatus() throws Exception {
        final Mock mockDevStatusSupportedAppLinks = new Mock(DevStatusSupportedApplicationLinkService.class);
        final DevStatusSupportedApplicationLinkService devStatusSupportedApplicationLinkService = getProxy(mockDevStatusSupportedAppLinks);
        // Only the feature manager is passed in. The dev status service comes from the overridden
        // getter, not from a constructor argument.
        final FishEyeManagerImpl fishEyeManager = new FishEyeManagerImpl(null, null, null, null, null, null, null, null, null, featureManager, null) {
            @Override
            protected DevStatusSupportedApplicationLinkService getDevStatusSupportedApplicationLinkService() {
                return devStatusSupportedApplicationLinkService;
            }
        };
        // Matches only when FishEyeCrucibleApplicationType.class is passed, and only once; a call
        // with another application type would not match.
        mockDevStatusSupportedAppLinks.expects(once()).method("hasApplicationTypeFull2LOSupport")
                .with(eq(FishEyeCrucibleApplicationType.class)).will(returnValue(false));
        assertTrue(fishEyeManager.hasNoSummary());
    }

    /**
     * Two steps on one manager. First the service reports support and the flag is off, which gives
     * false. Then the flag is switched on, which gives true.
     */
    public void testNoSummaryWillReturnFalseIfAllAppsSupportDevStatus() throws Exception {
        final Mock mockDevStatusSupportedAppLinks = new Mock(DevStatusSupportedApplicationLinkService.class);
        final DevStatusSupportedApplicationLinkService devStatusSupportedApplicationLinkService = getProxy(mockDevStatusSupportedAppLinks);
        final FishEyeManagerImpl fishEyeManager = new FishEyeManagerImpl(null, null, null, null, null, null, null, null, null, featureManager, null) {
            @Override
            protected DevStatusSupportedApplicationLinkService getDevStatusSupportedApplicationLinkService() {
                return devStatusSupportedApplicationLinkService;
            }
        };
        mockDevStatusSupportedAppLinks.expects(once()).method("hasApplicationTypeFull2LOSupport")
                .with(eq(FishEyeCrucibleApplicationType.class)).will(returnValue(true));
        assertFalse(fishEyeManager.hasNoSummary());

        // we simulate here the fisheye tab feature flag being set
        featureManager.getEnabledFeatureKeys().add("jira.plugin.fisheye.tab.enabled");
        // The service's once() expectation was used up by the first call. For this assertion to
        // pass, the flag must decide the result without consulting the service again.
        assertTrue(fishEyeManager.hasNoSummary());
    }

    /**
     * The service mock has no expectations, so jMock 1 would reject any call to it. With the flag
     * set, the flag alone must produce true.
     */
    public void testNoSummaryWillReturnTrueIfFeatureFlagIsSet() throws Exception {
        final Mock mockDevStatusSupportedAppLinks = new Mock(DevStatusSupportedApplicationLinkService.class);
        final DevStatusSupportedApplicationLinkService devStatusSupportedApplicationLinkService = getProxy(mockDevStatusSupportedAppLinks);
        final FishEyeManagerImpl fishEyeManager = new FishEyeManagerImpl(null, null, null, null, null, null, null, null, null, featureManager, null) {
            @Override
            protected DevStatusSupportedApplicationLinkService getDevStatusSupportedApplicationLinkService() {
                return devStatusSupportedApplicationLinkService;
            }
        };
        // Adds the key straight into the mock's enabled set, which is how these tests turn the
        // flag on.
        featureManager.getEnabledFeatureKeys().add("jira.plugin.fisheye.tab.enabled");
        assertTrue(fishEyeManager.hasNoSummary());
    }

    /**
     * The getter returns null here, and a missing service must yield true rather than an error.
     */
    public void testNoSummaryWillReturnTrueIfDevStatusSupporedAppLinksServiceWasNotFound() throws Exception {
        final FishEyeManagerImpl fishEyeManager = new FishEyeManagerImpl(null, null, null, null, null, null, null, null, null, featureManager, null) {
            @Override
            protected DevStatusSupportedApplicationLinkService getDevStatusSupportedApplicationLinkService() {
                return null;
            }
        };
        assertTrue(fishEyeManager.hasNoSummary());
    }

    /**
     * Casts the jMock proxy to whatever type the assignment expects. The cast is unchecked, so a
     * mismatched target surfaces as a ClassCastException where the result is assigned.
     */
    private <T> T getProxy(Mock mock) {
        return (T) mock.proxy();
    }
}
