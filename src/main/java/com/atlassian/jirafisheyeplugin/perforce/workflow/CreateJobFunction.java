package com.atlassian.jirafisheyeplugin.perforce.workflow;

import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.perforce.PerforceManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowContext;

/**
 * The create-job post-function: on the transition, a Jira Software user's issue that requires a
 * Perforce job gets it (created, or updated from the issue).
 */
public class CreateJobFunction implements FunctionProvider
{
    private final PerforceManager perforceManager;
    private final SoftwareLicenseVerifier softwareLicenseVerifier;

    public CreateJobFunction(PerforceManager perforceManager, SoftwareLicenseVerifier softwareLicenseVerifier)
    {
        this.perforceManager = perforceManager;
        this.softwareLicenseVerifier = softwareLicenseVerifier;
    }

    /**
     * @param transientVars the transition's {@code issue}, and its {@code context}, whose caller is
     *        the key of the user making the transition
     */
    public void execute(Map transientVars, Map args, PropertySet ps)
    {
        final Issue issue = (Issue) transientVars.get("issue");
        final String callerKey = ((WorkflowContext) transientVars.get("context")).getCaller();
        final ApplicationUser user = ComponentAccessor.getComponent(UserManager.class).getUserByKey(callerKey);
        if (softwareLicenseVerifier.isAllowedForSoftwareUsers(issue.getProjectObject(), user) && perforceManager.requiresJob(issue))
        {
            perforceManager.createJob(issue);
        }
    }
}
