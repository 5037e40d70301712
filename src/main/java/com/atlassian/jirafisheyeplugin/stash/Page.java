package com.atlassian.jirafisheyeplugin.stash;

import java.util.List;

/**
 * One page of a Stash answer: its items in the server's order, and whether the server held back
 * more of them.
 */
public class Page<T>
{
    private final List<T> items;
    private final boolean truncated;

    public Page(List<T> items, boolean truncated)
    {
        this.items = items;
        this.truncated = truncated;
    }

    public List<T> getItems()
    {
        return items;
    }

    /** @return true when the server has more items than this page holds */
    public boolean isTruncated()
    {
        return truncated;
    }
}
