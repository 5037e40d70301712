package com.atlassian.jirafisheyeplugin.domain.fisheye;

/**
 * The plug-in's view of its FishEye/Crucible instances and the Jira projects they serve.
 */
public interface FishEyeManager
{
}
