package com.atlassian.jirafisheyeplugin.perforce.customfields;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jirafisheyeplugin.perforce.PerforceConfig;
import com.atlassian.jirafisheyeplugin.perforce.PerforceConfigStore;
import com.atlassian.jirafisheyeplugin.perforce.PerforceManager;

/**
 * The job switch: a custom field whose value {@code true} gives the issue a Perforce job named by
 * its key (the job listener keeps it). Its view links to the job and to the jobs of the issue's
 * former keys, through the configuration's job view URL.
 */
public class JobSwitchCFType implements CustomFieldType
{
    /** Where the job's name goes in a job view URL. */
    static final String JOB_NAME = "[JOBNAME]";

    private final CustomFieldValuePersister customFieldValuePersister;
    private final PerforceManager perforceManager;
    private final PerforceConfigStore perforceConfigStore;

    /**
     * @param issueManager not used: the issue is given
     * @param permissionManager not used: the host checks who sees the field
     * @param authenticationContext not used: the views are the same for every user
     */
    public JobSwitchCFType(CustomFieldValuePersister customFieldValuePersister, IssueManager issueManager,
            PermissionManager permissionManager, JiraAuthenticationContext authenticationContext, PerforceManager perforceManager,
            PerforceConfigStore perforceConfigStore)
    {
        this.customFieldValuePersister = customFieldValuePersister;
        this.perforceManager = perforceManager;
        this.perforceConfigStore = perforceConfigStore;
    }

    /** @return the stored value, {@code true} or {@code false}, or null if none is stored */
    public Object getValueFromIssue(CustomField field, Issue issue)
    {
        final List<Object> values = customFieldValuePersister.getValues(field, issue.getId());
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * @return {@code jobname} and its {@code joblink}, and {@code oldjobs}: the link of each job of
     * the issue's former keys, by job
     */
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem)
    {
        PerforceConfig config = perforceConfigStore.getConfig(issue);
        if (config == null)
        {
            config = perforceConfigStore.getDefaultConfig();
        }
        final String urlTemplate = config == null ? null : config.getUrlJobView();
        final Map<String, String> oldJobs = new LinkedHashMap<String, String>();
        for (String job : perforceManager.getOldJobs(issue))
        {
            oldJobs.put(job, constructViewJobLink(job, urlTemplate));
        }
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("jobname", issue.getKey());
        params.put("joblink", constructViewJobLink(issue.getKey(), urlTemplate));
        params.put("oldjobs", oldJobs);
        return params;
    }

    /** @return the URL template with the job's name in place of {@value #JOB_NAME}; null for no template */
    public String constructViewJobLink(String job, String urlTemplate)
    {
        return urlTemplate == null ? null : urlTemplate.replace(JOB_NAME, job);
    }
}
