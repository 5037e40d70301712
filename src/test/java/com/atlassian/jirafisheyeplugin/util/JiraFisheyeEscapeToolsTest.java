/*
 * Pins down how prettyPrintNumber shortens counts for display under a given locale. Values below
 * 1000 come back unchanged. Larger values are scaled to one decimal place with a "k" or "m"
 * suffix. The cases sit on the rounding and suffix boundaries.
 */
package com.atlassian.jirafisheyeplugin.util;

import java.util.Locale;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;

public class JiraFisheyeEscapeToolsTest
{
    @Test
    public void testPrettyPrintNumber() throws Exception
    {
        Assert.assertThat(JiraFisheyeEscapeTools.prettyPrintNumber(0, Locale.US), CoreMatchers.equalTo("0"));
        Assert.assertThat(JiraFisheyeEscapeTools.prettyPrintNumber(123, Locale.US), CoreMatchers.equalTo("123"));
        Assert.assertThat(JiraFisheyeEscapeTools.prettyPrintNumber(999, Locale.US), CoreMatchers.equalTo("999"));

        // From 1000 the value is divided by a thousand: 1049 gives 1.049, which rounds down to
        // 1.0k.
        Assert.assertThat(JiraFisheyeEscapeTools.prettyPrintNumber(1000, Locale.US), CoreMatchers.equalTo("1.0k"));
        Assert.assertThat(JiraFisheyeEscapeTools.prettyPrintNumber(1049, Locale.US), CoreMatchers.equalTo("1.0k"));

        // 1050 gives 1.05, which rounds up to 1.1. The Polish locale makes the decimal separator a
        // comma, so the suffix follows "1,1".
        Assert.assertThat(JiraFisheyeEscapeTools.prettyPrintNumber(1050, new Locale("pl")), CoreMatchers.equalTo("1,1k"));

        Assert.assertThat(JiraFisheyeEscapeTools.prettyPrintNumber(1100, Locale.US), CoreMatchers.equalTo("1.1k"));
        Assert.assertThat(JiraFisheyeEscapeTools.prettyPrintNumber(1149, Locale.US), CoreMatchers.equalTo("1.1k"));
        // 1950 is 1.95 thousand, which rounds up to 2.0k.
        Assert.assertThat(JiraFisheyeEscapeTools.prettyPrintNumber(1950, Locale.US), CoreMatchers.equalTo("2.0k"));
        Assert.assertThat(JiraFisheyeEscapeTools.prettyPrintNumber(999899, Locale.US), CoreMatchers.equalTo("999.9k"));

        // The switch to "m" is expected at 999900, not at one million: 999899 still shows 999.9k,
        // but 999900 shows 1.0m.
        Assert.assertThat(JiraFisheyeEscapeTools.prettyPrintNumber(999900, Locale.US), CoreMatchers.equalTo("1.0m"));
        Assert.assertThat(JiraFisheyeEscapeTools.prettyPrintNumber(1049999, Locale.US), CoreMatchers.equalTo("1.0m"));
        // At the million scale the same half-up rounding holds: 1049999 gives 1.0m and 1050000
        // gives 1.1m.
        Assert.assertThat(JiraFisheyeEscapeTools.prettyPrintNumber(1050000, Locale.US), CoreMatchers.equalTo("1.1m"));
    }
}
