package com.atlassian.jirafisheyeplugin.upgrade.ual;

/**
 * Moves all of earlier versions' settings to the application links at once.
 */
public interface UalFullMigrator
{
    void migrate();
}
