/*
 * Checks PerforceConfigStoreImpl, which turns per-id entries in a FishEyeProperties map into
 * PerforceConfig objects and finds them by id, project key, Project or Issue. setUp builds a fresh
 * store over an emptied MockFishEyeProperties and jMock mocks for the home directories, attachment
 * path, executable rules and refresh manager. It overrides the listener hook so that it only
 * records its argument. Most tests first call setUpTestConfigs, which writes three configs with
 * ids 1, 2 and 4, makes 1 the default and then calls refresh, so the store reads the properties
 * only after they are written. Small assert helpers tell the three configs apart by id and port.
 */
package com.atlassian.jirafisheyeplugin.perforce;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyePropertyKeys;
import com.atlassian.jirafisheyeplugin.config.fisheye.MockFishEyeProperties;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.jmock.Mock;

/**
 * The class implements FishEyePropertyKeys, but the property keys in these tests are written as
 * literal strings.
 */
public class TestPerforceConfigStoreImpl extends AbstractFishEyePluginTest implements FishEyePropertyKeys
{
    /**
     * The store under test, replaced in every setUp by an anonymous subclass whose listener hook
     * is overridden.
     */
    PerforceConfigStoreImpl store;
    /**
     * Shared property map that the store reads and writes; setUp clears it so entries from one
     * test do not leak into the next, and tests write to it directly to shape what refresh or
     * getNextId sees.
     */
    FishEyeProperties properties = new MockFishEyeProperties();
    /**
     * Last value passed to the overridden installListenerIfValidConfigExists, so tests can see
     * whether the store judged its configs valid without any real listener being registered.
     */
    final AtomicBoolean listenerInstalled = new AtomicBoolean();
    private PerforceProperties perforceProperties;
    private JiraHome jiraHome;
    /**
     * jMock handle for the PerforceProperties proxy; setUpTestConfigs adds expectations to it,
     * while the proxy itself goes to the store and to configs built by hand.
     */
    private Mock mockPerforceProperties;
    private Mock mockJiraHome;
    private Mock mockAttachmentPathManager;
    private AttachmentPathManager attachmentPathManager;
    private Mock mockRefreshManager;
    private RefreshManager refreshManager;

    protected void setUp() throws Exception
    {
        // mock(...) and new Mock(...) both give jMock mocks; only the proxies reach the store, and
        // the handles are kept so expectations can be added later.
        mockPerforceProperties = mock(PerforceProperties.class);
        perforceProperties = (PerforceProperties) mockPerforceProperties.proxy();

        mockJiraHome = mock(JiraHome.class);
        jiraHome = (JiraHome) mockJiraHome.proxy();

        mockAttachmentPathManager = mock(AttachmentPathManager.class);
        attachmentPathManager = (AttachmentPathManager) mockAttachmentPathManager.proxy();

        ((MockFishEyeProperties) properties).clear();
        mockRefreshManager = new Mock(RefreshManager.class);
        refreshManager = (RefreshManager) mockRefreshManager.proxy();
        // Record whether a listener would be installed instead of installing one
        store = new PerforceConfigStoreImpl(properties, jiraHome, perforceProperties, attachmentPathManager, refreshManager)
        {
            // Replaces the real listener installation so the test only records the flag; tests
            // check it after refresh and after deletes.
            protected void installListenerIfValidConfigExists(boolean hasValidConfig)
            {
                listenerInstalled.set(hasValidConfig);
            }
        };
        // Resets the flag after construction so each test starts from false, even if the
        // constructor already invoked the hook.
        listenerInstalled.set(false);
    }

    /**
     * Writes three complete configs into the property map, makes config 1 the default and
     * refreshes the store; a test that needs configs must call this before using the store,
     * because the store sees these properties only after refresh.
     */
    private void setUpTestConfigs()
    {
        // Set up some mock configs
        mockPerforceProperties.expects(atLeastOnce()).method("getExecutableNamePatterns").withNoArguments().will(returnValue(Arrays.asList(Pattern.compile("^.*"))));
        mockPerforceProperties.expects(atLeastOnce()).method("isNetworkShareAllowed").withNoArguments().will(returnValue(false));

        // Fixed directories for each JiraHome getter a config may ask for; atLeastOnce lets the
        // store call them any number of times.
        mockJiraHome.expects(atLeastOnce()).method("getHome").withNoArguments().will(returnValue(new File("/jira.home/")));
        mockJiraHome.expects(atLeastOnce()).method("getCachesDirectory").withNoArguments().will(returnValue(new File("/jira.home/caches")));
        mockJiraHome.expects(atLeastOnce()).method("getDataDirectory").withNoArguments().will(returnValue(new File("/jira.home/data")));
        mockJiraHome.expects(atLeastOnce()).method("getExportDirectory").withNoArguments().will(returnValue(new File("/jira.home/export")));
        mockJiraHome.expects(atLeastOnce()).method("getLogDirectory").withNoArguments().will(returnValue(new File("/jira.home/log")));
        mockJiraHome.expects(atLeastOnce()).method("getPluginsDirectory").withNoArguments().will(returnValue(new File("/jira.home/plugins")));

        mockAttachmentPathManager.expects(atLeastOnce()).method("getAttachmentPath").withNoArguments().will(returnValue("/jira.home/attachment"));

        // The id list: only ids named here are loaded, and the gap at 3 shows that ids need not be
        // contiguous.
        properties.setCollection("fisheye.p4.configs", EasyList.<String>build("1", "2", "4"));

        // Config 1
        Integer id = new Integer(1);
        // key(...) places the id after the prefix, so this writes fisheye.p4.1.text.port.
        properties.setString(key("fisheye.p4.text.port", id), "testport:1234");
        properties.setString(key("fisheye.p4.text.executable", id), "c:/usr/p4.exe");
        properties.setString(key("fisheye.p4.user", id), "alpha");
        properties.setString(key("fisheye.p4.password", id), "alphap");
        properties.setString(key("fisheye.p4.client", id), "test-client");
        // Timeout is stored as a Long and is read back as new Long(1400) in testGetDefault.
        properties.setLong(key("fisheye.p4.timeout", id), new Long(1400));
        properties.setString(key("fisheye.p4.charset", id), "UTF-8");
        properties.setString(key("fisheye.p4.text.ticketfile", id), "c:/p4tickets.txt");
        properties.setString(key("fisheye.p4.loglevel", id), "warning");
        properties.setString(key("fisheye.p4.sysdrive", id), "c:");
        properties.setString(key("fisheye.p4.text.sysroot", id), "c:/windows");
        properties.setString(key("fisheye.p4.text.url.jobview", id), "http://perforce-phan-phiction.org/job?=[JOBNAME]");
        // Project keys bound to config 1; a lookup by any of these keys resolves to it.
        properties.setCollection(key("fisheye.p4.projects", id), EasyList.<String>build("TST", "JFEP", "FISH", "PPP"));
        // Config 2
        id = new Integer(2);
        properties.setString(key("fisheye.p4.text.port", id), "somewhere-else.net.au:1421");
        properties.setString(key("fisheye.p4.text.executable", id), "/usr/p4.exe");
        properties.setString(key("fisheye.p4.user", id), "bravo");
        // Configs 2 and 4 leave optional fields null, so loading must cope with a missing
        // password, timeout, charset, ticket file, sysdrive and sysroot.
        properties.setString(key("fisheye.p4.password", id), null);
        properties.setString(key("fisheye.p4.client", id), "test-client");
        properties.setLong(key("fisheye.p4.timeout", id), null);
        properties.setString(key("fisheye.p4.charset", id), null);
        properties.setString(key("fisheye.p4.text.ticketfile", id), null);
        properties.setString(key("fisheye.p4.loglevel", id), "verbose");
        properties.setString(key("fisheye.p4.sysdrive", id), null);
        properties.setString(key("fisheye.p4.text.sysroot", id), null);
        properties.setString(key("fisheye.p4.text.url.jobview", id), "http://h555/job?=[JOBNAME]");
        properties.setCollection(key("fisheye.p4.projects", id), EasyList.<String>build("CONF", "JRA"));
        // Config 4
        id = new Integer(4);
        properties.setString(key("fisheye.p4.text.port", id), "localhost:1421");
        properties.setString(key("fisheye.p4.text.executable", id), "/usr/p4.exe");
        properties.setString(key("fisheye.p4.user", id), "charlie");
        properties.setString(key("fisheye.p4.password", id), null);
        properties.setString(key("fisheye.p4.client", id), "im-only-dancing");
        properties.setLong(key("fisheye.p4.timeout", id), null);
        properties.setString(key("fisheye.p4.charset", id), null);
        properties.setString(key("fisheye.p4.text.ticketfile", id), null);
        properties.setString(key("fisheye.p4.loglevel", id), "error");
        properties.setString(key("fisheye.p4.sysdrive", id), null);
        properties.setString(key("fisheye.p4.text.sysroot", id), null);
        properties.setString(key("fisheye.p4.text.url.jobview", id), "http://test/job?=[JOBNAME]");
        properties.setCollection(key("fisheye.p4.projects", id), EasyList.<String>build("SPLODGE"));

        // Marks config 1 as the default, which is returned for project keys with no binding.
        properties.setString("fisheye.p4.default", "1");

        // The store is not setup - initially there are no listeners
        assertFalse(listenerInstalled.get());
        // Loads the configs from the properties; with valid configs present, the hook is called
        // with true.
        store.refresh();
        // Now there should be listeners.
        assertTrue(listenerInstalled.get());

    }

    /**
     * Builds a per-config property key by putting the id after the fixed prefix.
     */
    private String key(String propertyKey, final Integer configId)
    {
        // The dots are escaped because replaceFirst takes a regex; with id 4, "fisheye.p4.user"
        // becomes "fisheye.p4.4.user", and only the first match is replaced.
        return propertyKey.replaceFirst("fisheye\\.p4\\.", "fisheye.p4." + configId.toString() + ".");
    }


    /**
     * With an empty id list, the first id handed out is 1.
     */
    public void testGetNextIdNoneConfigured()
    {
        properties.setCollection("fisheye.p4.configs", Collections.<String>emptyList());
        assertEquals(new Integer(1), store.getNextId());
        // A second call returns the same value, so getNextId only computes the id and does not
        // reserve it.
        assertEquals(new Integer(1), store.getNextId());

    }

    public void testGetNextIdSomeConfigured()
    {
        // Ids need not be contiguous: with 1, 2, 6 and 32 listed, the next id is 33, one past 32.
        properties.setCollection("fisheye.p4.configs", EasyList.<String>build("1", "2", "6", "32"));
        assertEquals(new Integer(33), store.getNextId());
        assertEquals(new Integer(33), store.getNextId());
    }

    /**
     * After setUpTestConfigs the default is config 1, so every field written for id 1 must read
     * back unchanged.
     */
    public void testGetDefault()
    {
        setUpTestConfigs();
        PerforceConfig config = store.getDefaultConfig();
        assertNotNull(config);
        assertEquals(new Integer(1), config.getId());
        assertEquals("testport:1234", config.getPort());
        assertEquals("c:/usr/p4.exe", config.getExecutablePath());
        assertEquals("alpha", config.getUser());
        assertEquals("alphap", config.getPassword());
        assertEquals("test-client", config.getClient());
        assertEquals(new Long(1400), config.getTimeout());
        assertEquals("UTF-8", config.getCharset());
        assertEquals("c:/p4tickets.txt", config.getTicketfile());
        assertEquals("warning", config.getLogLevel());
        assertEquals("c:", config.getSysDrive());
        assertEquals("c:/windows", config.getSysRoot());
        assertEquals("http://perforce-phan-phiction.org/job?=[JOBNAME]", config.getUrlJobView());
        assertEquals(true, config.isEnabled());
        // Validity relies on the mocked name patterns and network-share setting from
        // setUpTestConfigs.
        assertEquals(true, config.isValid());
        // Config 1 has both a password and a ticket file and reports AUTH_TICKETFILE. After its
        // ticket file is cleared in testSaveConfig_update, it reports AUTH_PASSWORD.
        assertEquals(PerforceConfig.AUTH_TICKETFILE, config.getAuthMethod());
        assertNotNull(config.getEnvironment());
        // No custom field mapping was written, so the map is present but empty rather than null.
        assertNotNull(config.getCustomFieldMappings());
        assertTrue(config.getCustomFieldMappings().isEmpty());
    }

    /**
     * Changing the default only changes which config getDefaultConfig returns; all three configs
     * remain.
     */
    public void testSetDefault()
    {
        setUpTestConfigs();

        assertConfig1(store.getDefaultConfig());

        store.setDefaultConfig(new Integer(2));
        assertConfig2(store.getDefaultConfig());

        store.setDefaultConfig(new Integer(4));
        assertConfig4(store.getDefaultConfig());
    }

    public void testGetAllConfigs()
    {
        setUpTestConfigs();
        List configs = store.getAllConfigs();
        // Three configs load even though the ids jump from 2 to 4, and they come back in id-list
        // order: 1, 2, then 4.
        assertEquals(3, configs.size());

        Iterator iterator = configs.iterator();
        assertConfig1((PerforceConfig) iterator.next());
        assertConfig2((PerforceConfig) iterator.next());
        assertConfig4((PerforceConfig) iterator.next());
    }

    /**
     * Deletes configs one at a time, checking that project keys fall back to whichever config is
     * the default and that the listener flag follows whether any config remains.
     */
    public void testDeleteConfigs()
    {
        setUpTestConfigs();

        // Delete first config
        store.deleteConfig(new Integer(1));
        // Once config 1 is deleted, its id resolves to null.
        assertNull(store.getConfig(new Integer(1)));

        // JFEP was bound to config 1; with that config gone it resolves to config 2, which the
        // test expects to act as the default now.
        assertConfig2(store.getConfig("JFEP"));
        assertConfig2(store.getConfig("JRA"));
        assertConfig4(store.getConfig("SPLODGE"));

        List configs = store.getAllConfigs();
        assertEquals(2, configs.size());
        Iterator iterator = configs.iterator();
        assertConfig2((PerforceConfig) iterator.next());
        assertConfig4((PerforceConfig) iterator.next());

        // delete last config.
        store.deleteConfig(store.getConfig("SPLODGE").getId());
        // Deleting config 4 frees SPLODGE, which also falls back to config 2.
        assertNull(store.getConfig(new Integer(4)));
        assertConfig2(store.getConfig("SPLODGE"));

        configs = store.getAllConfigs();
        assertEquals(1, configs.size());
        iterator = configs.iterator();
        assertConfig2((PerforceConfig) iterator.next());

        // One valid config remains, so the flag is still true.
        assertTrue(listenerInstalled.get());
        // Store now (and only) config 2.

        // Delete config2
        store.deleteConfig(new Integer(2));
        assertNull(store.getConfig(new Integer(2)));
        assertNull(store.getConfig("CONF"));

        configs = store.getAllConfigs();
        assertTrue(configs.isEmpty());

        assertNull(store.getConfig(new Integer(1)));
        assertNull(store.getConfig(new Integer(2)));
        assertNull(store.getConfig(new Integer(4)));
        // With no configs left, the store passed false to the hook.
        assertFalse(listenerInstalled.get());
    }

    /**
     * Loads config 1, changes several fields through its mutable view, saves it, and checks that
     * the changes persisted while untouched fields kept their values.
     */
    public void testSaveConfig_update()
    {
        setUpTestConfigs();
        PerforceConfig config = store.getConfig(new Integer(1));
        assertEquals(new Integer(1), config.getId());
        assertEquals("testport:1234", config.getPort());
        assertEquals("c:/usr/p4.exe", config.getExecutablePath());
        assertEquals("alpha", config.getUser());
        assertEquals("alphap", config.getPassword());
        assertEquals("test-client", config.getClient());
        assertEquals(new Long(1400), config.getTimeout());
        assertEquals("UTF-8", config.getCharset());
        assertEquals("c:/p4tickets.txt", config.getTicketfile());
        assertEquals("warning", config.getLogLevel());
        assertEquals("c:", config.getSysDrive());
        assertEquals("c:/windows", config.getSysRoot());
        assertEquals("http://perforce-phan-phiction.org/job?=[JOBNAME]", config.getUrlJobView());
        assertEquals(true, config.isEnabled());
        assertEquals(true, config.isValid());
        assertEquals(PerforceConfig.AUTH_TICKETFILE, config.getAuthMethod());
        assertNotNull(config.getEnvironment());
        assertNotNull(config.getCustomFieldMappings());
        assertTrue(config.getCustomFieldMappings().isEmpty());

        // Modify config and save.
        MutablePerforceConfig mutable = (MutablePerforceConfig) config;
        // Configs returned by getConfig are expected to be MutablePerforceConfig, so the cast
        // works; setting ticket file and timeout to null checks that nulls are saved as cleared
        // values.
        mutable.setCharset("UTF-16");
        mutable.setUser("user-08");
        mutable.setPassword("passtheparcel");
        mutable.setClient("another-client");
        mutable.setTicketfile(null);
        mutable.setTimeout(null);
        // saveConfig writes back under the config's existing id 1, so the later lookup by id 1
        // sees the changes.
        store.saveConfig(mutable);

        PerforceConfig retrieved = store.getConfig(new Integer(1));
        assertNotNull(retrieved);
        assertEquals("testport:1234", retrieved.getPort());
        assertEquals("c:/usr/p4.exe", retrieved.getExecutablePath());
        assertEquals("user-08", retrieved.getUser());
        assertEquals("passtheparcel", retrieved.getPassword());
        assertEquals("another-client", retrieved.getClient());
        assertEquals(null, retrieved.getTimeout());
        assertEquals("UTF-16", retrieved.getCharset());
        assertEquals(null, retrieved.getTicketfile());
        assertEquals("warning", retrieved.getLogLevel());
        assertEquals("c:", retrieved.getSysDrive());
        assertEquals("c:/windows", retrieved.getSysRoot());
        assertEquals("http://perforce-phan-phiction.org/job?=[JOBNAME]", retrieved.getUrlJobView());
        assertEquals(true, retrieved.isEnabled());
        assertEquals(true, retrieved.isValid());
        // Dropping the ticket file while keeping the password changes the auth method from AUTH_TICKETFILE to AUTH_PASSWORD.
        assertEquals(PerforceConfig.AUTH_PASSWORD, retrieved.getAuthMethod());
        assertNotNull(retrieved.getEnvironment());
        assertNotNull(retrieved.getCustomFieldMappings());
        assertTrue(retrieved.getCustomFieldMappings().isEmpty());

    }

    /**
     * A config built with a null id gets the next id when saved: ids 1, 2 and 4 exist, so it is
     * stored as 5.
     */
    public void testSaveConfig_new()
    {
        setUpTestConfigs();

        // Create new config
        PerforceConfig newConfig = new PerforceConfigImpl(null, "port", "exec", "user", "pass", "clnt", new Long(5000), "utf",
                "tckt", "levl", "sysd", "sysr", "http", new HashMap(), jiraHome, perforceProperties, attachmentPathManager);

        // Saving assigns the id; newConfig itself is not read again, and the test fetches the
        // stored copy by id 5.
        store.saveConfig(newConfig);
        PerforceConfig retrieved = store.getConfig(new Integer(5));

        assertEquals("port", retrieved.getPort());
        assertEquals("exec", retrieved.getExecutablePath());
        assertEquals("user", retrieved.getUser());
        assertEquals("pass", retrieved.getPassword());
        assertEquals("clnt", retrieved.getClient());
        assertEquals(new Long(5000), retrieved.getTimeout());
        assertEquals("utf", retrieved.getCharset());
        assertEquals("tckt", retrieved.getTicketfile());
        assertEquals("levl", retrieved.getLogLevel());
        assertEquals("sysd", retrieved.getSysDrive());
        assertEquals("sysr", retrieved.getSysRoot());
        assertEquals("http", retrieved.getUrlJobView());

    }

    /**
     * Each key listed for a config resolves to that config; all four keys of config 1 are checked.
     */
    public void testGetConfig_byProjectKey()
    {
        setUpTestConfigs();

        assertConfig1(store.getConfig("TST"));
        assertConfig1(store.getConfig("JFEP"));
        assertConfig1(store.getConfig("PPP"));
        assertConfig1(store.getConfig("FISH"));

        assertConfig2(store.getConfig("CONF"));
        assertConfig2(store.getConfig("JRA"));

        assertConfig4(store.getConfig("SPLODGE"));
    }

    /**
     * Lookups by Project go through the project's key; once() means the store is expected to read
     * getKey exactly one time per lookup.
     */
    public void testGetConfig_byProject()
    {
        setUpTestConfigs();

        // Retrieve using Project objects.
        final Mock mockProject = new Mock(Project.class);
        Project project = (Project) mockProject.proxy();
        mockProject.expects(once()).method("getKey").will(returnValue("JFEP"));

        assertConfig1(store.getConfig(project));

        // Now try another
        final Mock mockProject2 = new Mock(Project.class);
        Project project2 = (Project) mockProject2.proxy();
        mockProject2.expects(once()).method("getKey").will(returnValue("SPLODGE"));

        assertConfig4(store.getConfig(project2));
    }

    /**
     * Unbound keys resolve to the default config, and removing a project's binding makes it fall
     * back in the same way.
     */
    public void testGetConfig_default()
    {
        setUpTestConfigs();
        // Get bogus value, should be default config.
        assertDefaultConfig(store.getConfig("NOTBOUND"));

        PerforceConfig config = store.getConfig("SPLODGE");
        assertConfig4(config);
        final Mock mockProject = new Mock(Project.class);
        Project project = (Project) mockProject.proxy();
        // The key is read once, by disassociateConfig; the later lookup passes the key string
        // directly.
        mockProject.expects(once()).method("getKey").will(returnValue("SPLODGE"));

        // now dis-associate config 4 from SPLODGE
        store.disassociateConfig(project, config);

        assertDefaultConfig(store.getConfig("SPLODGE"));
    }

    /**
     * Binding a project to NullPerforceConfig.INSTANCE overrides the default fallback, so the
     * lookup returns the invalid null config instead of config 1; disassociating restores the
     * fallback.
     */
    public void testGetConfig_null()
    {
        setUpTestConfigs();

        assertDefaultConfig(store.getConfig("NADA"));
        final Mock mockProject = new Mock(Project.class);
        Project project = (Project) mockProject.proxy();
        // atLeastOnce because both associateConfig and disassociateConfig read the key.
        mockProject.expects(atLeastOnce()).method("getKey").will(returnValue("NADA"));

        store.associateConfig(project, NullPerforceConfig.INSTANCE);
        assertNullConfig(store.getConfig("NADA"));

        // and remove for good measure
        store.disassociateConfig(project, NullPerforceConfig.INSTANCE);

        assertDefaultConfig(store.getConfig("NADA"));
    }


    /**
     * An Issue is resolved through its project: getProjectObject, then getKey, each expected once.
     */
    public void testGetConfig_byIssue()
    {
        setUpTestConfigs();

        // Retrieve using Issue objects.
        final Mock mockProject = new Mock(Project.class);
        Project project = (Project) mockProject.proxy();
        final Mock mockIssue = new Mock(Issue.class);
        Issue issue = (Issue) mockIssue.proxy();
        mockIssue.expects(once()).method("getProjectObject").will(returnValue(project));

        mockProject.expects(once()).method("getKey").will(returnValue("JFEP"));

        assertConfig1(store.getConfig(issue));

        // Now try another
        final Mock mockProject2 = new Mock(Project.class);
        Project project2 = (Project) mockProject2.proxy();
        final Mock mockIssue2 = new Mock(Issue.class);
        Issue issue2 = (Issue) mockIssue2.proxy();
        mockIssue2.expects(once()).method("getProjectObject").will(returnValue(project2));

        mockProject2.expects(once()).method("getKey").will(returnValue("SPLODGE"));

        assertConfig4(store.getConfig(issue2));
    }

    /**
     * Unknown ids give null rather than the default, while NullPerforceConfig.ID maps to the
     * shared null instance.
     */
    public void testGetConfig_byId()
    {
        setUpTestConfigs();

        assertConfig1(store.getConfig(new Integer(1)));
        assertConfig2(store.getConfig(new Integer(2)));
        assertConfig4(store.getConfig(new Integer(4)));

        // Try an invalid Id
        assertNull(store.getConfig(new Integer(10)));

        // The null config
        assertEquals(NullPerforceConfig.INSTANCE, store.getConfig(NullPerforceConfig.ID));
    }

    /**
     * Explicit null bindings made for JFEP and SPLODGE must be dropped when the last config is
     * deleted; otherwise both projects would still get the null config after a new config 1 is
     * loaded.
     */
    public void testDeleteAllConfigsClearsUnMappedProjectList()
    {
        setUpTestConfigs();

        // retrieve configs 1 and 4
        final Mock mockProject = new Mock(Project.class);
        Project project = (Project) mockProject.proxy();
        mockProject.expects(atLeastOnce()).method("getKey").will(returnValue("JFEP"));

        final Mock mockProject2 = new Mock(Project.class);
        Project project2 = (Project) mockProject2.proxy();
        mockProject2.expects(atLeastOnce()).method("getKey").will(returnValue("SPLODGE"));

        assertConfig1(store.getConfig(project));
        assertConfig4(store.getConfig(project2));

        // explicitly remove mappings.
        store.associateConfig(project, NullPerforceConfig.INSTANCE);
        // From here on, both projects resolve to the null config instead of their listed or
        // default config.
        store.associateConfig(project2, NullPerforceConfig.INSTANCE);
        assertNullConfig(store.getConfig(project));
        assertNullConfig(store.getConfig(project2));

        // remove all configs
        store.deleteConfig(new Integer(1));
        store.deleteConfig(new Integer(2));
        store.deleteConfig(new Integer(4));

        // With every config deleted, there is no default left.
        assertNull(store.getDefaultConfig());

        // Now add a new config.
        properties.setCollection("fisheye.p4.configs", EasyList.<String>build("1"));

        // Config 1
        Integer id = new Integer(1);
        // Writes config 1 again by hand with the same values as setUpTestConfigs, without setting
        // the default key again.
        properties.setString(key("fisheye.p4.text.port", id), "testport:1234");
        properties.setString(key("fisheye.p4.text.executable", id), "c:/usr/p4.exe");
        properties.setString(key("fisheye.p4.user", id), "alpha");
        properties.setString(key("fisheye.p4.password", id), "alphap");
        properties.setString(key("fisheye.p4.client", id), "test-client");
        properties.setLong(key("fisheye.p4.timeout", id), new Long(1400));
        properties.setString(key("fisheye.p4.charset", id), "UTF-8");
        properties.setString(key("fisheye.p4.text.ticketfile", id), "c:/p4tickets.txt");
        properties.setString(key("fisheye.p4.loglevel", id), "warning");
        properties.setString(key("fisheye.p4.sysdrive", id), "c:");
        properties.setString(key("fisheye.p4.text.sysroot", id), "c:/windows");
        properties.setString(key("fisheye.p4.text.url.jobview", id), "http://perforce-phan-phiction.org/job?=[JOBNAME]");
        properties.setCollection(key("fisheye.p4.projects", id), EasyList.<String>build("TST", "JFEP", "FISH", "PPP"));
        // refresh reloads from the property map, so the store sees the new config 1.
        store.refresh();


        // JFEP is bound to config 1 through the project list, and SPLODGE, now bound to nothing,
        // falls back to the default, which is config 1.
        assertConfig1(store.getDefaultConfig());
        assertConfig1(store.getConfig(project));
        assertConfig1(store.getConfig(project2));
    }

    /**
     * getAssociatedProjects returns the keys bound to a config; the size checks catch a key that
     * is duplicated or missing.
     */
    public void testAssociatedProjects()
    {
        setUpTestConfigs();

        // Validate config 1
        Collection<String> keys1 = store.getAssociatedProjects(store.getConfig(new Integer(1)));
        assertEquals(4, keys1.size());
        assertTrue(keys1.contains("JFEP"));
        assertTrue(keys1.contains("FISH"));
        assertTrue(keys1.contains("TST"));
        assertTrue(keys1.contains("PPP"));

        // Validate config 2
        Collection<String> keys2 = store.getAssociatedProjects(store.getConfig(new Integer(2)));
        assertEquals(2, keys2.size());
        assertTrue(keys2.contains("JRA"));
        assertTrue(keys2.contains("CONF"));

        // Validate config 4
        Collection<String> keys4 = store.getAssociatedProjects(store.getConfig(new Integer(4)));
        assertEquals(1, keys4.size());
        assertTrue(keys4.contains("SPLODGE"));

        final Mock mockProject = new Mock(Project.class);
        Project ursul = (Project) mockProject.proxy();
        // Each key is read once: by associateConfig for URSUL and by disassociateConfig for
        // SPLODGE.
        mockProject.expects(once()).method("getKey").will(returnValue("URSUL"));

        final Mock mockProject2 = new Mock(Project.class);
        Project splodge = (Project) mockProject2.proxy();
        mockProject2.expects(once()).method("getKey").will(returnValue("SPLODGE"));

        // Associate URSUL with config 1
        store.associateConfig(ursul, store.getConfig(new Integer(1)));

        // Validate URSUL now applies to config 1
        keys1 = store.getAssociatedProjects(store.getConfig(new Integer(1)));
        // URSUL joins config 1's four listed keys, giving five.
        assertEquals(5, keys1.size());
        assertTrue(keys1.contains("JFEP"));
        assertTrue(keys1.contains("FISH"));
        assertTrue(keys1.contains("TST"));
        assertTrue(keys1.contains("PPP"));
        assertTrue(keys1.contains("URSUL"));

        // remove splodge from config4
        store.disassociateConfig(splodge, store.getConfig(new Integer(4)));
        keys4 = store.getAssociatedProjects(store.getConfig(new Integer(4)));
        // SPLODGE was config 4's only key, so nothing is left; falling back to the default does
        // not count as an association.
        assertTrue(keys4.isEmpty());
    }

    /**
     * Custom field maps are set with String ids but read back with Long keys, so the store
     * converts the ids; maps for configs that were not set stay empty.
     */
    public void testCustomFields()
    {
        setUpTestConfigs();

        assertTrue(store.getCustomFieldMap(new Integer(1)).isEmpty());
        assertTrue(store.getCustomFieldMap(new Integer(2)).isEmpty());
        assertTrue(store.getCustomFieldMap(new Integer(4)).isEmpty());

        // Add fields
        store.setCustomFieldMap(EasyMap.build("10001", "CustomText101", "10047", "ExtraInfo9", "20139", "CF3"),
                new Integer(1));
        store.setCustomFieldMap(EasyMap.build("10011", "CustomText18"), new Integer(4));

        Map cf1 = store.getCustomFieldMap(new Integer(1));
        assertEquals(3, cf1.size());
        // The key "10001" written above is looked up as Long 10001.
        assertEquals("CustomText101", cf1.get(new Long(10001)));
        assertEquals("ExtraInfo9", cf1.get(new Long(10047)));
        assertEquals("CF3", cf1.get(new Long(20139)));

        Map cf2 = store.getCustomFieldMap(new Integer(2));
        // Config 2 got no mapping, and setting the maps of configs 1 and 4 did not change it.
        assertTrue(cf2.isEmpty());

        Map cf4 = store.getCustomFieldMap(new Integer(4));
        assertEquals(1, cf4.size());
        assertEquals("CustomText18", cf4.get(new Long(10011)));
    }

    /**
     * The three configs have different ports, so id and port are enough to tell them apart.
     */
    private void assertConfig4(PerforceConfig config4)
    {
        assertEquals(new Integer(4), config4.getId());
        assertEquals("localhost:1421", config4.getPort());
    }

    private void assertConfig2(PerforceConfig config2)
    {
        assertEquals(new Integer(2), config2.getId());
        assertEquals("somewhere-else.net.au:1421", config2.getPort());
    }

    private void assertConfig1(PerforceConfig config1)
    {
        assertEquals(new Integer(1), config1.getId());
        assertEquals("testport:1234", config1.getPort());
    }

    /**
     * Assumes the default is config 1, as setUpTestConfigs sets it; a test that changes the
     * default cannot use this.
     */
    private void assertDefaultConfig(PerforceConfig cfg)
    {
        assertConfig1(cfg);
    }

    /**
     * The null config carries the reserved id and reports invalid, which is what these assertions
     * check.
     */
    private void assertNullConfig(PerforceConfig config)
    {
        assertEquals(NullPerforceConfig.ID, config.getId());
        assertFalse(config.isValid());
    }
}
