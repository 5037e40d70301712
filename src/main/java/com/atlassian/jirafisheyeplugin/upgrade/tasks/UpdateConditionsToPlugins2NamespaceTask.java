package com.atlassian.jirafisheyeplugin.upgrade.tasks;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jirafisheyeplugin.upgrade.FishEyeUpgradeException;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeProperties;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;

/**
 * Workflows name the plug-in's conditions by class ({@code class.name}). Earlier versions had
 * them in other packages: this points the conditions of every workflow that can be changed at
 * the present classes and saves it. Workflows configured in files are left as they are.
 */
public class UpdateConditionsToPlugins2NamespaceTask implements FishEyeUpgradeTask
{
    static final String CLASS_NAME = "class.name";
    private static final List<String> OLD_PACKAGES = Arrays.asList("com.atlassian.jira.workflow.condition.",
            "com.atlassian.jirafisheyeplugin.workflow.condition.");
    private static final String NEW_PACKAGE = "com.atlassian.jirafisheyeplugin.domain.workflow.condition.";
    private static final List<String> CONDITIONS = Arrays.asList("ReviewsCompleteCondition", "CodeCommittedCondition",
            "UnreviewedCodeCondition");

    private final WorkflowManager workflowManager;

    /**
     * @param fishEyeProperties not used
     */
    public UpdateConditionsToPlugins2NamespaceTask(WorkflowManager workflowManager, FishEyeProperties fishEyeProperties)
    {
        this.workflowManager = workflowManager;
    }

    /** A workflow without old names is left alone, so the task may always run. */
    public boolean isNeeded()
    {
        return true;
    }

    public void doUpgrade() throws FishEyeUpgradeException
    {
        for (JiraWorkflow workflow : workflowManager.getWorkflows())
        {
            if (!workflow.isSystemWorkflow() && updateConditions(workflow))
            {
                try
                {
                    workflowManager.saveWorkflowWithoutAudit(workflow);
                }
                catch (WorkflowException e)
                {
                    throw new FishEyeUpgradeException("Cannot save the workflow " + workflow.getName(), e);
                }
            }
        }
    }

    public boolean reindexRequired()
    {
        return false;
    }

    /** @return whether a condition was changed */
    private boolean updateConditions(JiraWorkflow workflow)
    {
        boolean changed = false;
        for (ActionDescriptor action : workflow.getAllActions())
        {
            if (action.getRestriction() != null)
            {
                changed |= updateConditions(action.getRestriction().getConditionsDescriptor());
            }
        }
        return changed;
    }

    private boolean updateConditions(ConditionsDescriptor conditions)
    {
        boolean changed = false;
        if (conditions != null && conditions.getConditions() != null)
        {
            for (Object condition : conditions.getConditions())
            {
                if (condition instanceof ConditionsDescriptor)
                {
                    changed |= updateConditions((ConditionsDescriptor) condition);
                }
                else if (condition instanceof ConditionDescriptor)
                {
                    final String newName = newClassName((String) ((ConditionDescriptor) condition).getArgs().get(CLASS_NAME));
                    if (newName != null)
                    {
                        ((ConditionDescriptor) condition).getArgs().put(CLASS_NAME, newName);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /** @return the present class of one of the plug-in's old conditions, or null for any other class */
    private static String newClassName(String className)
    {
        for (String oldPackage : OLD_PACKAGES)
        {
            if (className != null && className.startsWith(oldPackage) && CONDITIONS.contains(className.substring(oldPackage.length())))
            {
                return NEW_PACKAGE + className.substring(oldPackage.length());
            }
        }
        return null;
    }
}
