package com.atlassian.jirafisheyeplugin.domain.crucible;

import java.util.Comparator;

/**
 * Orders reviews by the number that ends their id, so CR-FE-4 comes before CR-10.
 */
public class ReviewIdComparator
{
    public static final Comparator<Review> COMPARATOR = Comparator.comparingLong(ReviewIdComparator::number);

    private static long number(Review review)
    {
        final String id = review.getId();
        return Long.parseLong(id.substring(id.lastIndexOf('-') + 1));
    }
}
