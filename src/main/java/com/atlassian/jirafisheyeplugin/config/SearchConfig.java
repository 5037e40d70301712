package com.atlassian.jirafisheyeplugin.config;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import com.atlassian.jira.user.ApplicationUser;

/**
 * How a search cuts the changesets it found: for whom, how far back, how many are shown in full
 * and in which order, and whether the rest are kept as summarised or dropped.
 */
public class SearchConfig
{
    /** The sort order that puts the newest changesets first; any other puts the oldest first. */
    public static final int NEWEST_FIRST = 1;

    private final ApplicationUser user;
    private final int maxChangesets;
    private final int maxDays;
    private final boolean limitDays;
    private final boolean filterByPermission;
    private final boolean summarise;
    private final int sortOrder;

    /**
     * @param user whose browse permission filters the changesets; null for an anonymous user
     * @param maxChangesets most changesets shown in full
     * @param maxDays how many days back the changesets may go, if limitDays
     * @param filterByPermission whether the changesets that name an issue the user may not browse are left out
     * @param summarise whether the changesets beyond maxChangesets are kept as summarised, or dropped
     * @param sortOrder {@link #NEWEST_FIRST}, or another value for the oldest first
     */
    public SearchConfig(ApplicationUser user, int maxChangesets, int maxDays, boolean limitDays, boolean filterByPermission,
            boolean summarise, int sortOrder)
    {
        this.user = user;
        this.maxChangesets = maxChangesets;
        this.maxDays = maxDays;
        this.limitDays = limitDays;
        this.filterByPermission = filterByPermission;
        this.summarise = summarise;
        this.sortOrder = sortOrder;
    }

    public ApplicationUser getUser()
    {
        return user;
    }

    public int getMaxChangesets()
    {
        return maxChangesets;
    }

    /** @return the date of the oldest changeset kept, from now; null if any date is */
    public Date getEarliestDate()
    {
        return limitDays ? new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxDays)) : null;
    }

    public boolean isFilterByPermission()
    {
        return filterByPermission;
    }

    public boolean isSummarise()
    {
        return summarise;
    }

    public boolean isNewestFirst()
    {
        return sortOrder == NEWEST_FIRST;
    }
}
