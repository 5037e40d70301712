package com.atlassian.jirafisheyeplugin.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Text helpers handed to the velocity templates as "jfpTextutils". It keeps no state, so any two
 * instances are equal.
 */
public class JiraFisheyeEscapeTools
{
    private static final long THOUSAND = 1000;
    private static final long MILLION_THRESHOLD = 999900;

    /**
     * Shows a count in thousands ("1.1k") or millions ("1.0m") with one decimal, rounded half up,
     * using the locale's decimal separator.
     */
    public static String prettyPrintNumber(long number, Locale locale)
    {
        if (number < THOUSAND)
        {
            return String.valueOf(number);
        }
        final boolean millions = number >= MILLION_THRESHOLD;
        final BigDecimal value = BigDecimal.valueOf(number)
                .divide(BigDecimal.valueOf(millions ? THOUSAND * THOUSAND : THOUSAND))
                .setScale(1, RoundingMode.HALF_UP);
        return new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(locale)).format(value) + (millions ? "m" : "k");
    }

    /** @return the text with HTML's special characters escaped; empty for null */
    public String htmlEncode(String text)
    {
        return text == null ? "" : StringEscapeUtils.escapeHtml4(text);
    }

    /** @return the base URL with one trailing slash, so that paths can follow it */
    public String withSlash(String baseUrl)
    {
        return baseUrl == null || baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof JiraFisheyeEscapeTools;
    }

    @Override
    public int hashCode()
    {
        return JiraFisheyeEscapeTools.class.hashCode();
    }
}
