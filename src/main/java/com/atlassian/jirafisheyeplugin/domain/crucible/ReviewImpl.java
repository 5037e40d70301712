/*
 * Holds one review's fields as given at construction and answers the Review queries from them.
 * Identity rests on the id together with the instance URL, so the same key reported by two
 * Crucible instances makes two distinct reviews. A LinkedHashSet, as ReviewFilter uses, therefore
 * drops a review only when both id and URL repeat. The list fields keep the references passed in.
 */
package com.atlassian.jirafisheyeplugin.domain.crucible;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A review as a Crucible instance reported it. Two reviews are the same when their id and instance
 * URL are.
 */
public class ReviewImpl implements Review
{
    private final String id;
    private final String title;
    private final String description;
    private final String state;
    private final int metaState;
    private final String url;
    private final List<String> p4JobIds;
    private final List<String> linkedIssues;

    public ReviewImpl(String id, String title, String description, String state, int metaState, String url)
    {
        // The short constructor supplies empty lists, so reviews built through it never return
        // null from getP4JobIds or getLinkedIssues.
        this(id, title, description, state, metaState, url, Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    public ReviewImpl(String id, String title, String description, String state, int metaState, String url, List<String> p4JobIds,
            List<String> linkedIssues)
    {
        this.id = id;
        this.title = title;
        this.description = description;
        this.state = state;
        this.metaState = metaState;
        this.url = url;
        this.p4JobIds = p4JobIds;
        this.linkedIssues = linkedIssues;
    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getState()
    {
        return state;
    }

    public int getMetaState()
    {
        return metaState;
    }

    public boolean isOpen()
    {
        // Only the OPEN code counts as open; DRAFT, CLOSED, OTHER and -1 all give false.
        return metaState == MetaStateResolver.OPEN;
    }

    public String getUrl()
    {
        return url;
    }

    public String getCruProjectKey()
    {
        // This keeps everything before the last hyphen: for example, "CR-FE-4" gives "CR-FE". An
        // id with no hyphen makes lastIndexOf return -1, and substring then throws.
        return id.substring(0, id.lastIndexOf('-'));
    }

    public List<String> getP4JobIds()
    {
        return p4JobIds;
    }

    public List<String> getLinkedIssues()
    {
        return linkedIssues;
    }

    @Override
    public boolean equals(Object o)
    {
        // Only another ReviewImpl can be equal. Objects.equals lets a null id or URL match a null
        // one.
        return o instanceof ReviewImpl && Objects.equals(id, ((ReviewImpl) o).id) && Objects.equals(url, ((ReviewImpl) o).url);
    }

    @Override
    public int hashCode()
    {
        // The hash uses the same two fields as equals, keeping equal reviews in the same bucket of
        // a hash set.
        return Objects.hash(id, url);
    }

    @Override
    public String toString()
    {
        return "Review[" + id + ", " + url + "]";
    }
}
