package com.atlassian.jirafisheyeplugin.config.fisheye;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ServerInfo;

/**
 * Creates, updates and deletes FishEye/Crucible instances, and reads their details from the
 * servers.
 */
public interface FishEyeInstanceManager
{
    /** Sets up the instance of a new FishEye/Crucible application link. */
    FishEyeInstance create(ApplicationLink applicationLink);

    /** @return the instance of the link with this id, or null if there is none */
    FishEyeInstance load(ApplicationId applicationId);

    /** Stores the instance's settings, and drops what was cached from the instance before. */
    void update(FishEyeInstance instance);

    /** Drops the instance's settings and everything cached from it. */
    void delete(FishEyeInstance instance);

    /** @return what the server at the other end of the link runs */
    ServerInfo fetchServerInfo(ApplicationLink applicationLink);

    /** Reads the instance's repositories and Crucible projects from its server again. */
    void fetchRepositoryAndProjectLists(FishEyeInstance instance);

    /**
     * @return the version of the instance's server as a number (see
     *         {@link ServerInfo#convertVersionStringToNumber(String)}); 0 if it cannot be read
     */
    int getVersionNumber(FishEyeInstance instance);
}
