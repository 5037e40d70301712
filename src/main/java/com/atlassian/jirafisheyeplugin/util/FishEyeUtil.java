package com.atlassian.jirafisheyeplugin.util;

import com.atlassian.jira.project.type.ProjectTypeKey;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the plug-in.
 */
public class FishEyeUtil
{
    /** The type of the projects whose application (Jira Software) the plug-in's features need. */
    public static final ProjectTypeKey SOFTWARE_TYPE = new ProjectTypeKey("software");

    /** Neither a word character nor a dash may stand next to a key. */
    private static final String KEY_START = "(?<![\\w-])";
    private static final String KEY_END = "(?![\\w-])";
    /** Any issue key: a project key (a capital letter, then capitals, digits or '_'), a dash and a number. */
    private static final Pattern ANY_ISSUE_KEY = Pattern.compile(KEY_START + "[A-Z][A-Z0-9_]*-\\d+" + KEY_END);

    /**
     * @return a regex that finds any issue key of the given project, standing whole in a text
     */
    public static String makeProjectKeyRegex(String projectKey)
    {
        return KEY_START + Pattern.quote(projectKey) + "-\\d+" + KEY_END;
    }

    /**
     * @return a regex that finds the given issue key, standing whole in a text
     */
    public static String makeIssueKeyRegex(String issueKey)
    {
        return KEY_START + Pattern.quote(issueKey) + KEY_END;
    }

    /**
     * @return the issue keys that stand whole in the text, each once, in order
     */
    public static Set<String> getIssueKeys(String text)
    {
        final Set<String> keys = new LinkedHashSet<String>();
        final Matcher matcher = ANY_ISSUE_KEY.matcher(text);
        while (matcher.find())
        {
            keys.add(matcher.group());
        }
        return keys;
    }
}
