package com.atlassian.jirafisheyeplugin.domain.crucible;

/**
 * The meta states that group a Crucible review's states.
 */
public class MetaStateResolver
{
    public static final int DRAFT = 0;
    public static final int OPEN = 1;
    public static final int CLOSED = 2;
    /** Any other state, custom states included. */
    public static final int OTHER = 3;

    /**
     * @return the meta state of a review state name, ignoring case
     */
    public static int resolve(String name)
    {
        if ("draft".equalsIgnoreCase(name))
        {
            return DRAFT;
        }
        if ("review".equalsIgnoreCase(name))
        {
            return OPEN;
        }
        if ("closed".equalsIgnoreCase(name))
        {
            return CLOSED;
        }
        return OTHER;
    }
}
