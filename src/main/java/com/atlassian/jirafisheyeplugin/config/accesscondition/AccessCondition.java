package com.atlassian.jirafisheyeplugin.config.accesscondition;

import com.atlassian.crowd.embedded.api.User;

/**
 * A rule that may keep a user from the plug-in's panels.
 */
public interface AccessCondition
{
    /**
     * @param user the user's directory form, null for an anonymous user
     * @return true when the user may not see the panels
     */
    boolean deniesAccess(User user);
}
