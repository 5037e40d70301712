/*
 * Part of the example host that plays Jira: the commands of the Perforce jobs, the job field and
 * the project operations. Each prints what the host shows, then the jobs the p4 replacement holds.
 */
package examplehost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.projectoperation.AbstractPluggableProjectOperation;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jirafisheyeplugin.perforce.PerforceConfig;
import com.atlassian.jirafisheyeplugin.perforce.PerforceConfigImpl;
import com.atlassian.jirafisheyeplugin.perforce.PerforceConfigStore;
import com.atlassian.jirafisheyeplugin.perforce.PerforceProperties;
import com.atlassian.jirafisheyeplugin.perforce.listener.JobUpdateListener;

/**
 * Runs the host's Perforce-related commands: transition, event, jobfield and operations, with any
 * other command word taken as the configuration command. Each command reads issues and projects
 * from HostState and talks to the PerforceHost service fetched once at construction. A transition
 * is looked up by name among the issue's transitions from Commands, then validated and taken
 * through HostWorkflows as the logged-in user. Setting job-field values fires an issue-updated
 * event and then renders the fields again, so the view shows what the listeners left. Most answers
 * end with the lines of the p4.jobs file beside the default configuration's executable.
 */
public class PerforceCommands
{
    private static final Map<String, Long> EVENT_TYPES = Map.of("updated", EventType.ISSUE_UPDATED_ID, "deleted",
            EventType.ISSUE_DELETED_ID, "moved", EventType.ISSUE_MOVED_ID, "resolved", EventType.ISSUE_RESOLVED_ID);

    private final ExampleHost host;
    private final HostState state;
    private final PerforceHost perforce;

    PerforceCommands(ExampleHost host)
    {
        this.host = host;
        this.state = host.getState();
        this.perforce = (PerforceHost) state.service(PerforceHost.class);
    }

    String run(String command, List<String> words)
    {
        switch (command)
        {
            case "transition":
                return transition(state.issue(words.get(0)), String.join(" ", words.subList(1, words.size())));
            case "event":
                return event(words.get(0), state.issue(words.get(1)));
            case "jobfield":
                return jobField(state.issue(words.get(0)), words.size() > 1 ? words.get(1) : null);
            case "operations":
                return operations(state.projects.get(words.get(0)));
            default:
                return config(words);
        }
    }

    /**
     * transition ISSUE NAME: takes the issue's transition as the current user, through the host's
     * issue service, which checks its conditions, moves the status and runs its post-functions.
     */
    private String transition(HostState.HostIssue issue, String name)
    {
        final HostWorkflows workflows = (HostWorkflows) state.service(HostWorkflows.class);
        for (Map<String, Object> transition : new Commands(host).transitionsOf(issue))
        {
            if (name.equals(transition.get("name")))
            {
                final IssueService.IssueResult result = workflows.transition(currentUser(), workflows.validateTransition(currentUser(),
                        issue.getId(), ((Number) transition.get("id")).intValue(), workflows.newIssueInputParameters()));
                return result.isValid() ? issue.getKey() + ": status " + workflows.status(issue) + "; " + jobs()
                        : String.join(" ", result.getErrorCollection().getErrorMessages());
            }
        }
        throw new IllegalArgumentException("No transition " + name + " for " + issue.getKey());
    }

    /** event updated|deleted|moved|resolved ISSUE: tells the installed listeners that this happened to the issue. */
    private String event(String type, HostState.HostIssue issue)
    {
        if (!EVENT_TYPES.containsKey(type))
        {
            throw new IllegalArgumentException("No event type " + type + " (try " + EVENT_TYPES.keySet() + ")");
        }
        // The event carries an empty parameter map and goes straight to the listeners PerforceHost
        // has installed, with no event publisher in between.
        perforce.fire(new IssueEvent(issue, new HashMap<String, Object>(), currentUser(), EVENT_TYPES.get(type)));
        return issue.getKey() + " " + type + "; job listener installed: " + perforce.isInstalled(JobUpdateListener.class) + "; " + jobs();
    }

    /**
     * jobfield ISSUE [true|false]: sets the issue's job fields, as an edit of the issue does (which
     * the listeners are told of), then shows their view.
     */
    private String jobField(HostState.HostIssue issue, String value)
    {
        final List<String> shown = new ArrayList<String>();
        for (CustomField field : perforce.getCustomFieldObjects(issue))
        {
            final String typeKey = ((PerforceHost.HostCustomField) field).getTypeKey();
            if (value != null)
            {
                perforce.setValue(field.getIdAsLong(), issue.getId(), value);
            }
            final CustomFieldType type = field.getCustomFieldType();
            final Map<String, Object> params = new HashMap<String, Object>(type.getVelocityParameters(issue, field, null));
            params.put("value", field.getValue(issue));
            params.put("customField", field);
            shown.add(field.getName() + ": " + Views.render(host.getResourceLocation(typeKey, "view"), params).trim());
        }
        if (value != null)
        {
            perforce.fire(new IssueEvent(issue, new HashMap<String, Object>(), currentUser(), EventType.ISSUE_UPDATED_ID));
            return jobField(issue, null);
        }
        return String.join("\n", shown) + "\n" + jobs();
    }

    /** operations PROJECT: the project operations the current user is shown, each rendered, or hidden. */
    private String operations(Project project)
    {
        final List<String> shown = new ArrayList<String>();
        for (String key : host.getModuleKeys("project-operation"))
        {
            final AbstractPluggableProjectOperation operation = projectOperation(host, key);
            shown.add(key + ": " + (operation.showOperation(project, currentUser())
                    ? operation.getHtml(project, currentUser()).trim() : "hidden"));
        }
        return String.join("\n", shown);
    }

    /** @return the project operation module, made by the host and given its descriptor, which renders its views */
    public static AbstractPluggableProjectOperation projectOperation(final ExampleHost host, final String key)
    {
        final AbstractPluggableProjectOperation operation = (AbstractPluggableProjectOperation) host.getModule(key);
        operation.init((resourceName, params) -> Views.render(host.getResourceLocation(key, resourceName), params));
        return operation;
    }

    /** p4config [executable=PATH]: changes the default Perforce configuration's executable, then shows the configuration. */
    private String config(List<String> words)
    {
        final PerforceConfigStore store = host.getComponent(PerforceConfigStore.class);
        final PerforceConfig config = store.getDefaultConfig();
        if (config == null)
        {
            return "no Perforce configuration";
        }
        for (String word : words)
        {
            if (word.startsWith("executable="))
            {
                store.saveConfig(new PerforceConfigImpl(config.getId(), config.getPort(), word.substring(11), config.getUser(),
                        config.getPassword(), config.getClient(), config.getTimeout(), config.getCharset(), config.getTicketfile(),
                        config.getLogLevel(), config.getSysDrive(), config.getSysRoot(), config.getUrlJobView(),
                        config.getCustomFieldMappings(), perforce, host.getComponent(PerforceProperties.class), perforce));
            }
        }
        final PerforceConfig saved = store.getDefaultConfig();
        return "Perforce configuration " + saved.getId() + ": server " + saved.getPort() + ", executable " + saved.getExecutablePath()
                + ", valid: " + saved.isValid() + "; job listener installed: " + perforce.isInstalled(JobUpdateListener.class);
    }

    private ApplicationUser currentUser()
    {
        return ((JiraAuthenticationContext) state.service(JiraAuthenticationContext.class)).getLoggedInUser();
    }

    /** @return the jobs the p4 replacement of the default configuration holds: the lines of p4.jobs beside it */
    private String jobs()
    {
        final PerforceConfig config = host.getComponent(PerforceConfigStore.class).getDefaultConfig();
        final File jobs = config == null ? null : new File(new File(config.getExecutablePath()).getAbsoluteFile().getParentFile(), "p4.jobs");
        try
        {
            return "p4 jobs: " + (jobs != null && jobs.exists() ? Files.readAllLines(jobs.toPath()) : Collections.emptyList());
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
