/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public class IssueTabPanelModuleDescriptorImpl extends AbstractJiraModuleDescriptor implements IssueTabPanelModuleDescriptor
{
    public IssueTabPanelModuleDescriptorImpl(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory)
    {
        super(authenticationContext, moduleFactory);
    }
}
