package com.atlassian.jirafisheyeplugin.domain.workflow;

import static com.atlassian.jirafisheyeplugin.domain.workflow.condition.CodeCommittedCondition.IS_CODE_COMMITTED;

import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

/**
 * Edits the setting of the code committed condition: a string in the descriptor's arguments, a
 * string array in the submitted form. The same parameters serve every resource.
 */
public class WorkflowCodeCommittedConditionFactory implements WorkflowPluginConditionFactory
{
    /** @return the setting, if the descriptor has one */
    public Map<String, Object> getVelocityParams(String resourceName, AbstractDescriptor descriptor)
    {
        final Map<String, Object> params = new HashMap<String, Object>();
        if (descriptor != null)
        {
            final Object isCodeCommitted = ((ConditionDescriptor) descriptor).getArgs().get(IS_CODE_COMMITTED);
            if (isCodeCommitted != null)
            {
                params.put(IS_CODE_COMMITTED, isCodeCommitted);
            }
        }
        return params;
    }

    /** @return the setting chosen in the form; "false" if none is */
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams)
    {
        final String[] values = (String[]) formParams.get(IS_CODE_COMMITTED);
        final Map<String, String> params = new HashMap<String, String>();
        params.put(IS_CODE_COMMITTED, values == null || values.length == 0 ? "false" : values[0]);
        return params;
    }
}
