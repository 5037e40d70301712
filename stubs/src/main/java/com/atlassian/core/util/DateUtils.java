/* Stand-in for a library bundled with the host (atlassian-core): only the members the plug-in calls. */
package com.atlassian.core.util;

public class DateUtils
{
    public static final long HOUR_MILLIS = 60L * 60 * 1000;
    public static final long DAY_MILLIS = HOUR_MILLIS * 24;
}
