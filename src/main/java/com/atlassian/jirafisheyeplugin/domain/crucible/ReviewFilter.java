package com.atlassian.jirafisheyeplugin.domain.crucible;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ReviewFilter
{
    /**
     * @return the reviews without repeats, each where it first appears
     */
    public static List<Review> unique(List<Review> reviews)
    {
        return new ArrayList<Review>(new LinkedHashSet<Review>(reviews));
    }
}
