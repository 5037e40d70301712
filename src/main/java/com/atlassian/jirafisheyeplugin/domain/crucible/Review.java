package com.atlassian.jirafisheyeplugin.domain.crucible;

import java.util.List;

/**
 * A Crucible review.
 */
public interface Review
{
    /** @return the review key, e.g. CR-12 */
    String getId();

    String getTitle();

    String getDescription();

    /** @return the state's name, as the server gives it */
    String getState();

    /** @return one of the {@link MetaStateResolver} codes, or -1 for an invalid review */
    int getMetaState();

    /** @return whether the review is under way */
    boolean isOpen();

    /** @return the URL of the Crucible instance the review lives on */
    String getUrl();

    /** @return the key of the review's Crucible project: its id without the trailing number */
    String getCruProjectKey();

    List<String> getP4JobIds();

    /** @return the keys of the issues linked to the review; may be null */
    List<String> getLinkedIssues();
}
