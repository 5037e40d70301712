package com.atlassian.jirafisheyeplugin.rest.response;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.util.FishEyeUtil;

/**
 * Reads the reviews as {@link UniqueReviewParser} does, keeping those that name the issue: the key
 * stands whole in the title, or the issue is linked. The description does not count.
 */
public class WholeKeyMatchReviewParser extends UniqueReviewParser
{
    private final String issueKey;
    private final Pattern wholeKey;

    public WholeKeyMatchReviewParser(String issueKey)
    {
        this.issueKey = issueKey;
        this.wholeKey = Pattern.compile(FishEyeUtil.makeIssueKeyRegex(issueKey));
    }

    @Override
    public List<Review> parse(FishEyeDocumentHolder document) throws IOException
    {
        final List<Review> reviews = super.parse(document);
        reviews.removeIf(review -> !passesFilter(review));
        return reviews;
    }

    boolean passesFilter(Review review)
    {
        final List<String> linkedIssues = review.getLinkedIssues();
        return wholeKey.matcher(review.getTitle()).find() || linkedIssues != null && linkedIssues.contains(issueKey);
    }
}
