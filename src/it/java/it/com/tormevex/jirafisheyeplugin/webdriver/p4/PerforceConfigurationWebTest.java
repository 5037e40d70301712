/*
 * Web-driver tests for the Perforce configuration panel, driven against a P4 stub whose script
 * path stands in as the p4 executable. Each test binds the view panel, opens the edit panel,
 * applies a PerforceConfigStrategy and saves it. The view panel then reports the saved values, the
 * connection status, or the validation errors. setUp and tearDown both remove any saved default
 * configuration, so every test starts and ends with P4 unconfigured.
 */
package it.com.tormevex.jirafisheyeplugin.webdriver.p4;

import com.atlassian.jira.testkit.client.I18nControl;

import it.com.tormevex.jirafisheyeplugin.util.P4Stub;
import it.com.tormevex.jirafisheyeplugin.util.WebdriverTestBase;
import it.com.tormevex.jirafisheyeplugin.util.data.PerforceConfigStrategy;
import it.com.tormevex.jirafisheyeplugin.util.fecru.SetupP4StubRule;
import it.com.tormevex.jirafisheyeplugin.util.pageobjects.p4.EditP4ConfigPanel;
import it.com.tormevex.jirafisheyeplugin.util.pageobjects.p4.ViewP4ConfigPanel;

import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class PerforceConfigurationWebTest extends WebdriverTestBase {

    /**
     * Locale passed to the i18n backdoor so that message keys resolve to the English text the
     * panel shows.
     */
    private static final String DEFAULT_LOCALE = "en_US";
    private static final String CONNECTION_SUCCESSFUL = "Connection Successful";
    /**
     * The constants below are message keys, not displayed text; the validation test turns them
     * into text through I18nControl before comparing.
     */
    private static final String EMPTY_P4_EXEC_ERROR = "fisheye.error.p4.executable.required";
    private static final String EMPTY_P4_PORT_ERROR = "fisheye.error.p4.port.required";
    private static final String EMPTY_P4_USER_ERROR = "fisheye.error.p4.user.required";
    private static final String NOT_VALID_P4_TICKET_FILE_ERROR = "fisheye.error.file.or.resource.not.found";
    private static final String NOT_VALID_P4_SERVER_TIMEOUT_ERROR = "fisheye.error.negative.number";
    private static final String NOT_VALID_P4_EXEC_ERROR = "fisheye.error.file.not.found";
    @Rule
    public SetupP4StubRule setupP4StubRule = new SetupP4StubRule();
    private P4Stub p4Stub;
    private String p4Path;

    @Before
    @Override
    public void setUp() throws Exception
    {
        // The base setup must run first because it provides the product used for page binding
        // below.
        super.setUp();
        p4Stub = setupP4StubRule.p4Stub();
        // The extracted stub script path is saved as the p4 executable in every configuration
        // these tests apply.
        p4Path = p4Stub.extractScriptPath();
        // Cleaning up here as well as in tearDown covers a configuration left behind by an aborted
        // earlier run.
        cleanUpDefaultConfig();
    }

    @After
    public void tearDown() throws Exception
    {
        cleanUpDefaultConfig();
    }

    /**
     * Deletes the default configuration only when the view panel reports one, then asserts the
     * panel shows none. An unconfigured panel is left as it is.
     */
    private void cleanUpDefaultConfig()
    {
        ViewP4ConfigPanel perforceConfigPanel = product.getPageBinder().navigateToAndBind(ViewP4ConfigPanel.class);
        if (perforceConfigPanel.isP4Configured())
        {
            perforceConfigPanel = perforceConfigPanel.deleteDefaultConfig().deleteConfig();
            boolean initialP4Configured = perforceConfigPanel.isP4Configured();
            Assert.assertFalse("P4 should not be configured after clean-up", initialP4Configured);
        }
    }

    @Test
    public void testP4ConfigIsAccessibleOnViewConfigPage() throws Exception
    {
        ViewP4ConfigPanel perforceConfigPanel = product.getPageBinder().navigateToAndBind(ViewP4ConfigPanel.class);
        EditP4ConfigPanel editP4ConfigPanel = perforceConfigPanel.editConfiguration();
        // Only the executable path is given. The asserts below expect user "admin" and port
        // "1666", so these values must come from the strategy itself.
        editP4ConfigPanel.applyPerforceConfiguration(new PerforceConfigStrategy(p4Path));
        perforceConfigPanel = editP4ConfigPanel.update();
        boolean p4AfterUpdateConfigured = perforceConfigPanel.isP4Configured();
        String p4Executable = perforceConfigPanel.getP4Executable();
        String p4User = perforceConfigPanel.getP4User();
        String port = perforceConfigPanel.getPort();

        Assert.assertTrue("P4 should be already configured", p4AfterUpdateConfigured);
        Assert.assertEquals("Configuration must match with given one", p4Path, p4Executable);
        Assert.assertEquals("Configuration must match with given one", "admin", p4User);
        Assert.assertEquals("Configuration must match with given one", "1666", port);
    }

    @Test
    public void testP4SuccessConnectionTest() throws Exception
    {
        ViewP4ConfigPanel perforceConfigPanel = product.getPageBinder().navigateToAndBind(ViewP4ConfigPanel.class);
        EditP4ConfigPanel editP4ConfigPanel = perforceConfigPanel.editConfiguration();
        // This configuration is saved with setSkipTest(true), and the connection is then tested
        // explicitly from the view panel.
        editP4ConfigPanel.applyPerforceConfiguration(new PerforceConfigStrategy(p4Path).setSkipTest(true));
        perforceConfigPanel = editP4ConfigPanel.update();
        perforceConfigPanel.testConnection();
        String connectionStatus = perforceConfigPanel.getConnectionStatus();

        Assert.assertEquals("With valid config, connection test should be successful", CONNECTION_SUCCESSFUL, connectionStatus);
    }

    @Test
    public void testP4ConfigValidation() throws Exception
    {
        ViewP4ConfigPanel perforceConfigPanel = product.getPageBinder().navigateToAndBind(ViewP4ConfigPanel.class);
        EditP4ConfigPanel editP4ConfigPanel = perforceConfigPanel.editConfiguration();

        I18nControl i18nControl = product.backdoor().i18n();
        // An empty executable, port and user, a nonexistent ticket file and a timeout of -1 should
        // each give one error, five messages in all.
        PerforceConfigStrategy config = new PerforceConfigStrategy("").setPort("").setUser("").setTicketFile("someFileWhichIsNoValidFile").setServerTimeout(-1);

        Iterable<String> multipleErrors = updateConfigAndGetError(editP4ConfigPanel, config);
        // containsInAnyOrder passes only if the panel shows exactly these five messages, in any
        // order, with none extra and none missing.
        Assert.assertThat("Validation errors wasn't such as expected", multipleErrors,
                Matchers.containsInAnyOrder(
                        i18nControl.getText(EMPTY_P4_EXEC_ERROR, DEFAULT_LOCALE),
                        i18nControl.getText(EMPTY_P4_PORT_ERROR, DEFAULT_LOCALE),
                        i18nControl.getText(EMPTY_P4_USER_ERROR, DEFAULT_LOCALE),
                        i18nControl.getText(NOT_VALID_P4_TICKET_FILE_ERROR, DEFAULT_LOCALE),
                        i18nControl.getText(NOT_VALID_P4_SERVER_TIMEOUT_ERROR, DEFAULT_LOCALE)
                ));

        // The second pass reuses the same edit panel. It gives only an executable path that does
        // not exist.
        config = new PerforceConfigStrategy("invalid");

        Iterable<String> notValidP4Exec = updateConfigAndGetError(editP4ConfigPanel, config);
        // The expected set drops the port and user messages but keeps the ticket-file and
        // negative-timeout messages next to the file-not-found one.
        Assert.assertThat("Validation errors wasn't such as expected", notValidP4Exec,
                Matchers.containsInAnyOrder(
                        i18nControl.getText(NOT_VALID_P4_EXEC_ERROR, DEFAULT_LOCALE),
                        i18nControl.getText(NOT_VALID_P4_TICKET_FILE_ERROR, DEFAULT_LOCALE),
                        i18nControl.getText(NOT_VALID_P4_SERVER_TIMEOUT_ERROR, DEFAULT_LOCALE))
        );
    }

    /**
     * Applies the strategy, submits with updateAndGetError (which keeps the edit panel bound
     * instead of returning to the view), and returns the error texts the panel displays.
     */
    private Iterable<String> updateConfigAndGetError(EditP4ConfigPanel editP4ConfigPanel, PerforceConfigStrategy config)
    {
        editP4ConfigPanel.applyPerforceConfiguration(config);
        editP4ConfigPanel = editP4ConfigPanel.updateAndGetError();
        return editP4ConfigPanel.getErrorMsg();
    }

}
