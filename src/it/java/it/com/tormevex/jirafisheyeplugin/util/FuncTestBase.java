/*
 * Base for function tests against one Jira found from the environment. Before each test, JUnit
 * applies the restore, repositories and application link rules, and then setUp links Jira to the
 * first test server. The value that call returns is kept for subclasses.
 */
package it.com.tormevex.jirafisheyeplugin.util;

import com.atlassian.jira.functest.framework.BaseJiraFuncTest;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.pageobjects.config.EnvironmentBasedProductInstance;

import it.com.tormevex.jirafisheyeplugin.util.fecru.FecruRepositoriesRule;
import it.com.tormevex.jirafisheyeplugin.util.fecru.FecruTestData;
import it.com.tormevex.jirafisheyeplugin.util.jira.ApplicationLinkRule;
import it.com.tormevex.jirafisheyeplugin.util.jira.RestoreRule;

import org.junit.Before;
import org.junit.Rule;

public class FuncTestBase extends BaseJiraFuncTest
{
    /**
     * Field initializers run in textual order, so this is set before the rule fields below, which
     * lets RestoreRule be given it.
     */
    protected final JiraTestedProduct product = new JiraTestedProduct(new EnvironmentBasedProductInstance());

    @Rule
    public RestoreRule restoreData = new RestoreRule(product, "jira-test-data.zip");

    @Rule
    public FecruRepositoriesRule fecruRepositories = new FecruRepositoriesRule();

    @Rule
    public ApplicationLinkRule applinks = new ApplicationLinkRule();

    /**
     * Stays null until setUp has run for the current test.
     */
    protected String fecru1appLink;

    @Before
    public void setUp() throws Exception
    {
        fecru1appLink = applinks.createFecruApplink(FecruTestData.FECRU1_URL);
    }
}
