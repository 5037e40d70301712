/*
 * Stand-in for the host's (Jira) API: the base of the operations a plug-in adds to a project's
 * administration page. The host makes the operation, hands it its descriptor, asks whether to show
 * it and shows its HTML.
 */
package com.atlassian.jira.plugin.projectoperation;

import java.util.Map;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public abstract class AbstractPluggableProjectOperation
{
    private ProjectOperationModuleDescriptor descriptor;

    public void init(ProjectOperationModuleDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    public String getHtml(Project project, ApplicationUser user)
    {
        return getContentHtml(project, user);
    }

    public abstract boolean showOperation(Project project, ApplicationUser user);

    protected abstract String getContentHtml(Project project, ApplicationUser user);

    /** @return the module's {@code view} resource rendered with the parameters */
    protected String getDescriptorHtml(Map<String, Object> params)
    {
        return descriptor.getHtml("view", params);
    }
}
