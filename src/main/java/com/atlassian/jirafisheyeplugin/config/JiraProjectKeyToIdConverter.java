package com.atlassian.jirafisheyeplugin.config;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jirafisheyeplugin.config.properties.converters.PropertyConverter;

/**
 * Stores Jira projects by id, and reads back both ids and keys (older values hold keys). A key
 * is resolved through the project manager, so a renamed project is still found by its old key.
 */
public class JiraProjectKeyToIdConverter implements PropertyConverter<Long>
{
    private final ProjectManager projectManager;

    public JiraProjectKeyToIdConverter(ProjectManager projectManager)
    {
        this.projectManager = projectManager;
    }

    public String fromValue(Long projectId)
    {
        return projectId == null ? null : projectId.toString();
    }

    /** @return the project id, or null if the text is a key of no project */
    public Long toValue(String idOrKey)
    {
        if (idOrKey == null || idOrKey.isEmpty())
        {
            return null;
        }
        if (isNumber(idOrKey))
        {
            return Long.valueOf(idOrKey);
        }
        final Project project = projectManager.getProjectObjByKey(idOrKey);
        return project == null ? null : project.getId();
    }

    private static boolean isNumber(String text)
    {
        if (text.length() > 18)
        {
            return false;
        }
        for (int i = 0; i < text.length(); i++)
        {
            if (!Character.isDigit(text.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }
}
