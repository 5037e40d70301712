/*
 * Gathers the reviews under every <row> of the response, skipping rows committed before an
 * optional cutoff, and leaves the removal of repeats to ReviewFilter.unique, since one review can
 * sit under several rows.
 */
package com.atlassian.jirafisheyeplugin.rest.response;

import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.children;
import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.date;
import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.reviews;
import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dom4j.Element;

import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewFilter;

/**
 * Reads the reviews under {@code <row><reviews>}, each review once, in first-seen order.
 */
public class UniqueReviewParser implements ResponseParser<Review>
{
    private final Date since;

    public UniqueReviewParser()
    {
        this(null);
    }

    /**
     * @param since only the rows of changesets committed since then are read; null for all rows
     */
    public UniqueReviewParser(Date since)
    {
        this.since = since;
    }

    public List<Review> parse(FishEyeDocumentHolder document) throws IOException
    {
        final List<Review> reviews = new ArrayList<Review>();
        for (Element row : children(document.getResponse(), "row"))
        {
            // Only dates strictly before the cutoff fail: with since at 10:00, a row at 10:00 is
            // kept and one at 09:59 skipped. The row's date is parsed only when a cutoff is set,
            // so with none an unreadable date cannot throw here.
            if (since == null || !date(text(row, "date")).before(since))
            {
                reviews.addAll(reviews(row, document.getUrl()));
            }
        }
        return ReviewFilter.unique(reviews);
    }
}
