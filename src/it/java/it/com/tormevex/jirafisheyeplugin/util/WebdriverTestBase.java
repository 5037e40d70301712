/*
 * Adds a browser rule chain to the function test base, so each test also gets the page-object
 * rules for landing-page redirects, session cleanup, window size, dirty warnings, screenshots and
 * login.
 */
package it.com.tormevex.jirafisheyeplugin.util;

import com.atlassian.jira.pageobjects.config.junit4.rule.DirtyWarningTerminatorRule;
import com.atlassian.jira.pageobjects.config.junit4.rule.LandingPageRedirectRule;
import com.atlassian.jira.pageobjects.config.junit4.rule.LoginRule;
import com.atlassian.jira.pageobjects.config.junit4.rule.RuleChainBuilder;
import com.atlassian.webdriver.testing.rule.SessionCleanupRule;
import com.atlassian.webdriver.testing.rule.WebDriverScreenshotRule;
import com.atlassian.webdriver.testing.rule.WindowSizeRule;

import org.junit.Rule;
import org.junit.rules.TestRule;

public class WebdriverTestBase extends FuncTestBase
{
    /**
     * Superclass fields are initialized first, so product is already set here and the chain acts
     * on the same Jira that the restore and link rules prepare.
     */
    @Rule
    public TestRule browserRules = RuleChainBuilder.forProduct(product)
            .around(LandingPageRedirectRule.class)
            .around(SessionCleanupRule.class)
            .around(WindowSizeRule.class)
            .around(DirtyWarningTerminatorRule.class)
            .around(WebDriverScreenshotRule.class)
            .around(LoginRule.class)
            .build();

}
