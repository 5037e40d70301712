package com.atlassian.jirafisheyeplugin.util;

import java.util.regex.Pattern;

/**
 * Static helpers shared by the plug-in.
 */
public class FishEyeUtil
{
    /** Neither a word character nor a dash may stand next to a key. */
    private static final String KEY_START = "(?<![\\w-])";
    private static final String KEY_END = "(?![\\w-])";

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
}
