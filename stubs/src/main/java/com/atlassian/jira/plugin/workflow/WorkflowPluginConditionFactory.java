/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.plugin.workflow;

import java.util.Map;

import com.opensymphony.workflow.loader.AbstractDescriptor;

/** Moves a workflow condition's settings between its descriptor and the forms that edit them. */
public interface WorkflowPluginConditionFactory
{
    /** @return what the form or view templates of the resource show for the descriptor */
    Map<String, Object> getVelocityParams(String resourceName, AbstractDescriptor descriptor);

    /** @return the descriptor's arguments for the submitted form parameters */
    Map<String, ?> getDescriptorParams(Map<String, Object> formParams);
}
