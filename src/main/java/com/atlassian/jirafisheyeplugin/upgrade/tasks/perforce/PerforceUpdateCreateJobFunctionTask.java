/*
 * Meant to run once: isNeeded reads a flag that doUpgrade sets only after every workflow and its
 * draft have been visited. Each workflow is scanned transition by transition, and replace edits
 * that transition's post-function list in place. A workflow is saved at most once, and only if at
 * least one transition was changed. All log output passes through the overridable log methods.
 */
package com.atlassian.jirafisheyeplugin.upgrade.tasks.perforce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jirafisheyeplugin.upgrade.FishEyeUpgradeException;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.upgrade.tasks.FishEyeUpgradeTask;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;

/**
 * Workflows name the Perforce create-job post-function by class ({@code class.name}). Earlier
 * versions had it under other classes: in each transition of a workflow that can be changed, the
 * old post-functions are merged into one of {@link #NEW_CLASSNAME}, in the place of the first, and
 * the workflow (and its draft) is saved. A workflow configured in files only gets an error
 * message, for an administrator to change it by hand.
 */
public class PerforceUpdateCreateJobFunctionTask implements FishEyeUpgradeTask
{
    /** The setting that records that the task has run. */
    static final String UPGRADE_APPLIED = "Perforce Update Applied";
    public static final String NEW_CLASSNAME = "com.atlassian.jirafisheyeplugin.perforce.workflow.CreateJobFunction";
    /**
     * A post-function is treated as old only when its class.name equals one of these exactly; a
     * name that differs in case or spacing is not matched.
     */
    static final List<String> OLD_CLASSNAMES = Arrays.asList("com.atlassian.jira.plugin.ext.perforce.workflow.CreateJobFunction",
            "com.atlassian.jira.ext.perforce.workflow.CreateJobFunction", "com.atlassian.jirafisheyeplugin.workflow.CreateJobFunction");
    private static final String CLASS_NAME = "class.name";
    private static final Log log = LogFactory.getLog(PerforceUpdateCreateJobFunctionTask.class);

    private final WorkflowManager workflowManager;
    private final FishEyeProperties fishEyeProperties;

    public PerforceUpdateCreateJobFunctionTask(WorkflowManager workflowManager, FishEyeProperties fishEyeProperties)
    {
        this.workflowManager = workflowManager;
        this.fishEyeProperties = fishEyeProperties;
    }

    public boolean isNeeded()
    {
        // A missing setting parses as false, so the task stays needed until the flag is stored as
        // "true".
        return !Boolean.parseBoolean(fishEyeProperties.getString(UPGRADE_APPLIED));
    }

    public void doUpgrade() throws FishEyeUpgradeException
    {
        for (JiraWorkflow workflow : workflowManager.getWorkflows())
        {
            upgrade(workflow);
            // The draft is a separate workflow object with its own post-functions, so it gets its
            // own scan and, if changed, its own save.
            final JiraWorkflow draft = workflowManager.getDraftWorkflow(workflow.getName());
            if (draft != null)
            {
                upgrade(draft);
            }
        }
        // Set only after the loop, so a save failure that throws leaves the task needed for the
        // next run.
        fishEyeProperties.setBoolean(UPGRADE_APPLIED, true);
    }

    public boolean reindexRequired()
    {
        return false;
    }

    private void upgrade(JiraWorkflow workflow) throws FishEyeUpgradeException
    {
        final boolean system = workflow.isSystemWorkflow();
        String workflowName = null;
        boolean changed = false;
        for (ActionDescriptor action : workflow.getAllActions())
        {
            final ResultDescriptor result = action.getUnconditionalResult();
            // Only the unconditional result is examined; post-functions on conditional results are
            // left as they are.
            final List functions = result == null ? null : result.getPostFunctions();
            if (functions == null)
            {
                continue;
            }
            final List<FunctionDescriptor> oldFunctions = new ArrayList<FunctionDescriptor>();
            String oldClassName = null;
            boolean hasNew = false;
            for (Object function : functions)
            {
                final Map args = ((FunctionDescriptor) function).getArgs();
                // A function without args counts as having no class, so it is neither old nor new.
                final Object className = args == null ? null : args.get(CLASS_NAME);
                if (OLD_CLASSNAMES.contains(className))
                {
                    oldFunctions.add((FunctionDescriptor) function);
                    // Keeps the last old class seen in the transition, and that is the class named
                    // in the error message for a system workflow.
                    oldClassName = (String) className;
                }
                // A new function left by an earlier, interrupted run is recorded here so that
                // replace does not add a second one.
                hasNew |= NEW_CLASSNAME.equals(className);
            }
            if (oldFunctions.isEmpty())
            {
                continue;
            }
            final String transition = action.getName();
            // System workflows are not edited: each affected transition only gets the error log
            // and leaves changed false, so the workflow is not saved for it.
            if (system)
            {
                workflowName = workflowName == null ? workflow.getName() : workflowName;
                logError("Detected reference to Create Job Post-Function in filesystem-configured workflow '" + workflowName
                        + "' for transition '" + transition + "'. Please manually upgrade the configuration for this workflow by "
                        + "updating the post-function <arg name=\"class.name\" /> elements containing '" + oldClassName
                        + "' to the new namespace: '" + NEW_CLASSNAME + "'.");
                continue;
            }
            replace(functions, oldFunctions, hasNew, transition);
            changed = true;
        }
        if (changed)
        {
            try
            {
                workflowManager.saveWorkflowWithoutAudit(workflow);
            }
            catch (WorkflowException e)
            {
                throw new FishEyeUpgradeException("Cannot save the workflow with the new Create Job post-function", e);
            }
        }
    }

    /** Puts one new post-function in the place of the first old one, unless there is one already. */
    private void replace(List functions, List<FunctionDescriptor> oldFunctions, boolean hasNew, String transition)
    {
        // Logs one info line for each old function that is removed.
        for (int i = 0; i < oldFunctions.size(); i++)
        {
            logInfo("Removing old Create Job post-function from workflow transition '" + transition + "'");
        }
        if (oldFunctions.size() > 1)
        {
            logWarn("More than one old Create Job post-function was defined for workflow transition '" + transition
                    + "' - they will be merged into ONE post-function under the new namespace.");
        }
        // The index is taken before removal. For example, [A, old1, B, old2] gives first = 1;
        // after removeAll the list is [A, B], and the new function goes in at 1, giving [A, new,
        // B].
        final int first = functions.indexOf(oldFunctions.get(0));
        functions.removeAll(oldFunctions);
        // When a new function is already present, the old ones are only removed and nothing is
        // added.
        if (hasNew)
        {
            logInfo("Workflow transition '" + transition + "' already contains Create Job post-function from previous upgrade attempt. "
                    + "Not adding another.");
        }
        else
        {
            logInfo("Adding new Create Job post-function to workflow transition '" + transition + "'");
            functions.add(first, makeDescriptor());
        }
    }

    /** @return a post-function of {@link #NEW_CLASSNAME} */
    protected FunctionDescriptor makeDescriptor()
    {
        // A fresh descriptor whose only argument set is class.name, so every merged transition
        // gets an identical post-function.
        final FunctionDescriptor descriptor = new FunctionDescriptor();
        descriptor.setType("class");
        descriptor.getArgs().put(CLASS_NAME, NEW_CLASSNAME);
        return descriptor;
    }

    /**
     * Each message goes through one of these protected methods, so a subclass can capture the
     * output instead of logging it.
     */
    protected void logInfo(String message)
    {
        log.info(message);
    }

    protected void logWarn(String message)
    {
        log.warn(message);
    }

    protected void logError(String message)
    {
        log.error(message);
    }
}
