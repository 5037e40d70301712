/*
 * Base for browser tests that ProductContextRunner runs against Jira; the runner injects the
 * product, page binder, backdoor and browser rules into these fields.
 */
package it.com.tormevex.jirafisheyeplugin.util;

import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.webdriver.testing.annotation.TestedProductClass;
import com.atlassian.webdriver.testing.runner.ProductContextRunner;

import javax.inject.Inject;

import org.junit.Rule;
import org.junit.runner.RunWith;

@RunWith(ProductContextRunner.class)
@TestedProductClass(JiraTestedProduct.class)
public abstract class AcceptanceTestBase
{
    @Inject
    protected JiraTestedProduct jira;

    @Inject
    protected PageBinder pageBinder;

    @Inject
    protected Backdoor backdoor;

    /**
     * This field is both injected and a JUnit rule, so the injected object wraps every test.
     */
    @Rule
    @Inject
    public AcceptanceTestBrowserRules browserRules;
}
