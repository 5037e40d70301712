package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.util.Collection;

/**
 * A repository of a FishEye instance and the Jira projects it is mapped to.
 */
public interface FishEyeRepository
{
    FishEyeInstance getInstance();

    String getName();

    /** @return the ids of the Jira projects the repository is mapped to, in stored order */
    Collection<Long> getMappedProjectIds();
}
