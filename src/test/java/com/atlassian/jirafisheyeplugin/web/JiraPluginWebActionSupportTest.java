/*
 * Checks that encodeHtml on JiraPluginWebActionSupport renders String, Integer and Boolean
 * arguments as their plain text forms. setUp installs a mock component environment and then
 * creates the action.
 */
package com.atlassian.jirafisheyeplugin.web;

import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.mock.MockFeatureManager;
import com.atlassian.jira.mock.component.MockComponentWorker;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class JiraPluginWebActionSupportTest
{
    JiraPluginWebActionSupport actionSupport;

    @Before
    public void setUp() throws Exception
    {
        // A MockFeatureManager is registered and the worker initialised before the action is
        // built, so a FeatureManager is available from it during construction.
        new MockComponentWorker().addMock(FeatureManager.class, new MockFeatureManager()).init();
        // An empty anonymous subclass is instantiated, with null as the sole constructor argument.
        actionSupport = new JiraPluginWebActionSupport(null)
        {
        };
    }

    @Test
    public void testEncodeHtml_encodeObjects() throws Exception
    {
        // None of these values contains an HTML-special character, so the encoded output must
        // equal each value's string form.
        Assert.assertThat(actionSupport.encodeHtml("1"), Matchers.is("1"));
        Assert.assertThat(actionSupport.encodeHtml(1), Matchers.is("1"));
        Assert.assertThat(actionSupport.encodeHtml(true), Matchers.is("true"));
    }
}
