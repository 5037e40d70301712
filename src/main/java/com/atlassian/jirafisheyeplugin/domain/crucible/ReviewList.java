package com.atlassian.jirafisheyeplugin.domain.crucible;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.atlassian.jirafisheyeplugin.domain.fisheye.SourceErrorReport;

/**
 * The reviews found for an issue or project, with the errors of the sources that could not be
 * asked.
 */
public class ReviewList
{
    private final List<Review> reviews;
    private final List<SourceErrorReport> errors;

    public ReviewList(Collection<Review> reviews)
    {
        this(reviews, Collections.<SourceErrorReport>emptyList());
    }

    public ReviewList(Collection<Review> reviews, Collection<SourceErrorReport> errors)
    {
        this.reviews = new ArrayList<Review>(reviews);
        this.errors = new ArrayList<SourceErrorReport>(errors);
    }

    public List<Review> getReviews()
    {
        return reviews;
    }

    public List<SourceErrorReport> getErrors()
    {
        return errors;
    }
}
