/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.project;

public interface ProjectManager
{
    /** @return the project, or null if no project has this key */
    Project getProjectObjByKey(String key);

    /** @return the project, or null if no project has this id */
    Project getProjectObj(Long id);
}
