package com.atlassian.jirafisheyeplugin.rest.response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.dom4j.Element;

import com.atlassian.jirafisheyeplugin.domain.crucible.MetaStateResolver;
import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.crucible.ReviewImpl;

/**
 * Reads the values the parsers share out of the answer's elements.
 */
final class ResponseElements
{
    /** The server's dates, in GMT; the fraction is a count of milliseconds. */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SS'Z'";

    private ResponseElements()
    {
    }

    /**
     * @return the children of the given name; none when the parent is missing
     */
    @SuppressWarnings("unchecked")
    static List<Element> children(Element parent, String name)
    {
        return parent == null ? Collections.<Element>emptyList() : (List<Element>) parent.elements(name);
    }

    /**
     * @return the trimmed text of the first child of the given name; "" when there is none
     */
    static String text(Element parent, String name)
    {
        final String text = parent.elementText(name);
        return text == null ? "" : text.trim();
    }

    /**
     * @return the trimmed texts of the children of the given name, in order
     */
    static List<String> texts(Element parent, String name)
    {
        final List<String> texts = new ArrayList<String>();
        for (Element child : children(parent, name))
        {
            texts.add(child.getText().trim());
        }
        return texts;
    }

    static Date date(String text) throws IOException
    {
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try
        {
            return format.parse(text);
        }
        catch (ParseException e)
        {
            throw new IOException("Unreadable date in the answer: " + text, e);
        }
    }

    /**
     * @return the reviews under {@code <reviews>} of the element, on the Crucible instance at url
     */
    static List<Review> reviews(Element parent, String url)
    {
        final List<Review> reviews = new ArrayList<Review>();
        for (Element review : children(parent.element("reviews"), "review"))
        {
            reviews.add(new ReviewImpl(text(review, "id"), text(review, "title"), text(review, "description"), text(review, "state"),
                    metaState(review), url, texts(review.element("p4JobIds"), "p4JobId"),
                    texts(review.element("linkedIssues"), "linkedIssue")));
        }
        return reviews;
    }

    /** The server's flags decide the meta state, whatever the state is named. */
    private static int metaState(Element review)
    {
        if (flag(review, "isOpen"))
        {
            return MetaStateResolver.OPEN;
        }
        if (flag(review, "isClosed"))
        {
            return MetaStateResolver.CLOSED;
        }
        return flag(review, "isDraft") ? MetaStateResolver.DRAFT : MetaStateResolver.OTHER;
    }

    private static boolean flag(Element parent, String name)
    {
        return Boolean.parseBoolean(text(parent, name));
    }
}
