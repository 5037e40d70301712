package com.atlassian.jirafisheyeplugin.upgrade.ual;

/**
 * Copies the legacy settings onto the application links of the instances they belong to.
 */
public interface UalFullMigrator
{
    void migrate();
}
