package com.atlassian.jirafisheyeplugin.perforce;

/**
 * The Perforce configurations of the projects.
 */
public interface PerforceConfigStore
{
}
