package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.ual;

import com.atlassian.applinks.api.ApplicationId;

/**
 * Which application link each legacy FishEye instance was upgraded to.
 */
public interface ApplicationLinkIdMapper
{
    /** @return the id of the instance upgraded to the link, or null if there is none */
    Integer fromApplicationId(ApplicationId applicationId);

    /** @return the id of the link the instance was upgraded to, or null if there is none */
    ApplicationId fromInstanceId(int instanceId);

    void associate(int instanceId, ApplicationId applicationId);
}
