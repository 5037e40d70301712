package com.atlassian.jirafisheyeplugin.upgrade.ual;

/**
 * Brings the Crucible state that application links keep
 * ({@link com.atlassian.jirafisheyeplugin.config.fisheye.FishEyePropertyKeys#CRUCIBLE_ENABLED})
 * to the names of
 * {@link com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStoreImpl.CrucibleEnabledState}.
 */
public interface CrucibleEnabledPropertyFixup
{
    void fixup();
}
