package com.atlassian.jirafisheyeplugin.perforce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.InfrastructureException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.domain.jira.IssueHelper;
import com.atlassian.jirafisheyeplugin.perforce.customfields.JobSwitchCFType;
import com.atlassian.utils.process.ExternalProcessBuilder;
import com.atlassian.utils.process.StringProcessHandler;

/**
 * Keeps the jobs with the p4 executable of the issue's configuration, run through the host's
 * process utilities with the configuration's environment: {@code p4 job -i} (the job's form on its
 * input) creates or updates a job, {@code p4 job -d} deletes one and {@code p4 jobs} lists them.
 * The executable is run only when its configuration is valid, so only when it passed the security
 * check ({@link #isValidPerforceExecutable(String)}).
 */
public class PerforceManagerImpl implements PerforceManager
{
    /** The host's setting that holds its base URL. */
    static final String BASE_URL = "jira.baseurl";

    private final ApplicationProperties applicationProperties;
    private final IssueHelper issueHelper;
    private final PerforceConfigStore perforceConfigStore;
    private final PerforceProperties perforceProperties;
    private final JiraHome jiraHome;
    private final AttachmentPathManager attachmentPathManager;

    /**
     * @param fishEyeProperties not used: the configurations are read from the store
     * @param issueManager not used: the issue is given
     */
    public PerforceManagerImpl(ApplicationProperties applicationProperties, IssueHelper issueHelper,
            PerforceConfigStore perforceConfigStore, FishEyeProperties fishEyeProperties, PerforceProperties perforceProperties,
            JiraHome jiraHome, AttachmentPathManager attachmentPathManager, IssueManager issueManager)
    {
        this.applicationProperties = applicationProperties;
        this.issueHelper = issueHelper;
        this.perforceConfigStore = perforceConfigStore;
        this.perforceProperties = perforceProperties;
        this.jiraHome = jiraHome;
        this.attachmentPathManager = attachmentPathManager;
    }

    /** @return whether the path may be run as p4: see {@link PerforceConfigImpl#isValid()} */
    public boolean isValidPerforceExecutable(String path)
    {
        return PerforceConfigImpl.isValidPerforceExecutable(path, perforceProperties, jiraHome, attachmentPathManager);
    }

    public boolean isValidConfig(Issue issue)
    {
        final PerforceConfig config = perforceConfigStore.getConfig(issue);
        return config != null && config.isValid();
    }

    public boolean requiresJob(Issue issue)
    {
        for (CustomField field : getCustomFieldManager().getCustomFieldObjects(issue))
        {
            if (field.getCustomFieldType() instanceof JobSwitchCFType && "true".equals(String.valueOf(field.getValue(issue))))
            {
                return isValidConfig(issue);
            }
        }
        return false;
    }

    public void createJob(Issue issue)
    {
        final PerforceConfig config = getValidConfig(issue);
        final StringBuilder form = new StringBuilder();
        form.append("Job:\t").append(issue.getKey()).append('\n');
        form.append("Status:\topen\n");
        form.append("User:\t").append(config.getUser()).append('\n');
        form.append("Description:\n\t").append(issue.getSummary()).append('\n');
        final String baseUrl = applicationProperties.getString(BASE_URL);
        if (baseUrl != null)
        {
            form.append('\t').append(baseUrl).append("/browse/").append(issue.getKey()).append('\n');
        }
        for (Map.Entry<Long, String> mapping : config.getCustomFieldMappings().entrySet())
        {
            for (CustomField field : getCustomFieldManager().getCustomFieldObjects(issue))
            {
                if (mapping.getKey().equals(field.getIdAsLong()) && field.getValue(issue) != null)
                {
                    form.append(mapping.getValue()).append(":\t").append(field.getValue(issue)).append('\n');
                }
            }
        }
        runP4(config, form.toString(), "job", "-i");
    }

    public void deleteJob(Issue issue)
    {
        final PerforceConfig config = getValidConfig(issue);
        if (listJobs(config).contains(issue.getKey()))
        {
            runP4(config, null, "job", "-d", issue.getKey());
        }
    }

    public List<String> getOldJobs(Issue issue)
    {
        final List<String> oldJobs = new ArrayList<String>();
        if (!isValidConfig(issue))
        {
            return oldJobs;
        }
        final List<String> jobs = listJobs(perforceConfigStore.getConfig(issue));
        for (String oldKey : issueHelper.getOldIssueKeys(issue.getId()))
        {
            if (!oldKey.equals(issue.getKey()) && jobs.contains(oldKey))
            {
                oldJobs.add(oldKey);
            }
        }
        return oldJobs;
    }

    private PerforceConfig getValidConfig(Issue issue)
    {
        final PerforceConfig config = perforceConfigStore.getConfig(issue);
        if (config == null || !config.isValid())
        {
            throw new InfrastructureException("No valid Perforce configuration for " + issue.getKey());
        }
        return config;
    }

    /** @return the names of the jobs, the first word of each line of {@code p4 jobs} */
    private List<String> listJobs(PerforceConfig config)
    {
        final List<String> jobs = new ArrayList<String>();
        for (String line : runP4(config, null, "jobs").split("\n"))
        {
            if (!line.trim().isEmpty())
            {
                jobs.add(line.trim().split("\\s+")[0]);
            }
        }
        return jobs;
    }

    /** @return what p4 wrote on its output */
    private String runP4(PerforceConfig config, String input, String... arguments)
    {
        final List<String> command = new ArrayList<String>();
        command.add(config.getExecutablePath());
        command.addAll(Arrays.asList(arguments));
        final StringProcessHandler handler = new StringProcessHandler(input);
        new ExternalProcessBuilder().handler(handler).command(command).env(config.getEnvironment()).build().execute();
        if (handler.getExitCode() != 0)
        {
            throw new InfrastructureException("p4 " + String.join(" ", arguments) + " failed: " + handler.getError().trim());
        }
        return handler.getOutput();
    }

    private static CustomFieldManager getCustomFieldManager()
    {
        return ComponentAccessor.getComponent(CustomFieldManager.class);
    }
}
