package com.atlassian.jirafisheyeplugin.web.renderer;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds wiki renderer beans that find issue keys with a plain regular expression.
 */
public class WikiRendererBeanFactoryForTests extends WikiRendererBeanFactoryImpl
{
    /**
     * Group 2 is the key: two or more letters, a hyphen and digits, with no letter, digit or
     * hyphen right before or after it. The character after it is only looked at, so it can start
     * the next match. In "Fixes ABC-12." group 2 is "ABC-12"; "XABC-12-3" and
     * "A-1" give nothing.
     */
    private static final String ISSUE_KEY_RX = "(^|[^a-zA-Z0-9-])([a-zA-Z]{2,}-[0-9]+)(?=$|[^a-zA-Z0-9-])";

    public WikiRendererBeanFactoryForTests(final RendererManager rendererManager, final FishEyeConfig fisheyeConfig, final IssueManager issueManager)
    {
        super(rendererManager, fisheyeConfig, issueManager);
    }

    /**
     * Overrides key lookup with the regex below, so keys are found without the issue manager or
     * project data.
     */
    @Override
    public WikiRendererBean constructBean()
    {
        return new WikiRendererBean(rendererManager, issueManager, fisheyeConfig) {
            List<String> resolveIssueKeys(final String revisionComment)
            {
                return WikiRendererBeanFactoryForTests.getIssueKeysFromString(revisionComment);
            }

            List<String> resolveIssueKeys(final String revisionComment, final String projectKey)
            {
                return WikiRendererBeanFactoryForTests.getIssueKeysFromString(revisionComment, projectKey);
            }
        };
    }

    /**
     * Keeps only keys whose text begins with projectKey and a hyphen, compared case-sensitively, so
     * "ABC-1" is no key of project "AB". No match, or an empty string, gives an empty list, never
     * null.
     */
    private static List<String> getIssueKeysFromString(final String string, final String projectKey)
    {
        final Matcher m = Pattern.compile(ISSUE_KEY_RX, Pattern.CASE_INSENSITIVE).matcher(string);
        final List<String> keys = new ArrayList<String>();
        while (m.find())
        {
            // Group 1 is the boundary character before the key, so it is left out of the key.
            final String key = m.group(2);
            if (key.startsWith(projectKey + "-"))
            {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Returns every key in the order found, duplicates included.
     */
    private static List<String> getIssueKeysFromString(final String string)
    {
        final Matcher m = Pattern.compile(ISSUE_KEY_RX, Pattern.CASE_INSENSITIVE).matcher(string);
        final List<String> keys = new ArrayList<String>();
        while (m.find())
        {
            keys.add(m.group(2));
        }
        return keys;
    }
}
