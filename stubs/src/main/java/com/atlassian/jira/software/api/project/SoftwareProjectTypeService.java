/* Stand-in for the host's (Jira Software) API: only the members the plug-in calls. */
package com.atlassian.jira.software.api.project;

import com.atlassian.jira.project.Project;

public interface SoftwareProjectTypeService
{
    boolean isSoftwareProject(Project project);
}
