/*
 * Collects issue-key-like tokens (two or more ASCII letters, a hyphen, digits) from a string in
 * order of appearance, so "TST-12 and a-1" yields only TST-12.
 */
package com.atlassian.jirafisheyeplugin.web.projecttabpanel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProjectTabPanelTestUtils {
    public static List getIssueKeysFromString(String s) {
        List keys = new ArrayList();

        Matcher m = Pattern.compile("[A-Za-z]{2,}-[0-9]+").matcher(s);
        while (m.find()) {
            keys.add(m.group());
        }

        return keys;
    }

}
