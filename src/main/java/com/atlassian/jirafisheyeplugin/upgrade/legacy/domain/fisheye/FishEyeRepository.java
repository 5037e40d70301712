package com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye;

import java.util.List;

/**
 * A repository of a legacy FishEye instance, with the keys of the Jira projects mapped to it.
 */
public interface FishEyeRepository
{
    FishEyeInstance getInstance();

    String getName();

    List<String> getMappedProjectKeys();
}
