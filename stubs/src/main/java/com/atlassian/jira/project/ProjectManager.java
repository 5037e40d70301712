/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager
{
    /** @return the project, or null if no project has this key */
    Project getProjectObjByKey(String key);

    List<Project> getProjectObjects();
    /** @return the project, or null if no project has this id */
    Project getProjectObj(Long id);
}
