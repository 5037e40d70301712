/* Stand-in for the host's plug-in framework API: only the members the plug-in calls. */
package com.atlassian.plugin.module;

/** Makes the objects behind a plug-in's modules. */
public interface ModuleFactory
{
    /** The factory that makes a module's class by its constructor. */
    ModuleFactory LEGACY_MODULE_FACTORY = new ModuleFactory()
    {
    };
}
