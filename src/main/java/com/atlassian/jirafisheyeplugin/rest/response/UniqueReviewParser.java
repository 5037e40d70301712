package com.atlassian.jirafisheyeplugin.rest.response;

import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.children;
import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.reviews;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewFilter;

/**
 * Reads the reviews under {@code <row><reviews>}, each review once, in first-seen order.
 */
public class UniqueReviewParser implements ResponseParser<Review>
{
    public List<Review> parse(FishEyeDocumentHolder document)
    {
        final List<Review> reviews = new ArrayList<Review>();
        for (Element row : children(document.getResponse(), "row"))
        {
            reviews.addAll(reviews(row, document.getUrl()));
        }
        return ReviewFilter.unique(reviews);
    }
}
