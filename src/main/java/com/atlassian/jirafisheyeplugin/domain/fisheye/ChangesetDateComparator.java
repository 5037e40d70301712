/*
 * Supplies two shared date orderings of changesets, oldest first and newest first.
 */
package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.util.Comparator;

/**
 * Orders changesets by date.
 */
public class ChangesetDateComparator
{
    /**
     * Every changeset sorted must have a date, since a null one throws.
     */
    public static final Comparator<Changeset> CHRONOLOGICAL = Comparator.comparing(Changeset::getDate);
    public static final Comparator<Changeset> REVERSE_CHRONOLOGICAL = CHRONOLOGICAL.reversed();
}
