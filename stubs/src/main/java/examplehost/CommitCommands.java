/*
 * Part of the example host that plays Jira: the commands about commits. "commit" sends a
 * commit's commands for an issue through the plug-in's REST resource, as a repository's commit
 * hook would; "links" shows an issue's remote links through the plug-in's link renderers, and the
 * Stash commits that mention the issue.
 */
package examplehost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.plugin.issuelink.IssueLinkRenderer;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.stash.Change;
import com.atlassian.jirafisheyeplugin.stash.Commit;
import com.atlassian.jirafisheyeplugin.stash.CommitSearchResults;
import com.atlassian.jirafisheyeplugin.stash.StashCommitService;

import org.codehaus.jackson.map.ObjectMapper;

class CommitCommands
{
    static final String COMMIT_HOOK = "/rest/jirafisheyeplugin/1.0/commithook";

    private final ExampleHost host;
    private final HostState state;

    CommitCommands(ExampleHost host)
    {
        this.host = host;
        this.state = host.getState();
    }

    String run(String command, List<String> words)
    {
        final HostState.HostIssue issue = state.issue(words.get(0));
        return "commit".equals(command) ? commit(issue, words.subList(1, words.size())) : links(issue);
    }

    /**
     * commit ISSUE-KEY #COMMAND [ARG ...] [#COMMAND [ARG ...] ...]: sends the commands, as the
     * current user, and shows the answer, then the issue's status and work log.
     */
    private String commit(HostState.HostIssue issue, List<String> words)
    {
        final List<Map<String, Object>> commands = new ArrayList<Map<String, Object>>();
        for (String word : words)
        {
            if (word.startsWith("#"))
            {
                final Map<String, Object> command = new HashMap<String, Object>();
                command.put("name", word.substring(1));
                command.put("arguments", new ArrayList<String>());
                commands.add(command);
            }
            else if (!commands.isEmpty())
            {
                ((List<String>) commands.get(commands.size() - 1).get("arguments")).add(word);
            }
        }
        final Map<String, Object> request = new HashMap<String, Object>();
        request.put("user", state.data.get("currentUser"));
        request.put("issueKey", issue.getKey());
        request.put("commands", commands);
        final HostWorkflows workflows = (HostWorkflows) state.service(HostWorkflows.class);
        try
        {
            return "answer: " + new HostRest(host).post(COMMIT_HOOK, new ObjectMapper().writeValueAsString(request)) + "\n"
                    + issue.getKey() + ": status " + workflows.status(issue) + "; work log " + workflows.worklogs(issue);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * links ISSUE-KEY: each remote link of the issue, rendered by the plug-in's renderer for its
     * application type when the renderer shows it; then the Stash commits, when the plug-in's
     * licence check lets the current user see them.
     */
    private String links(HostState.HostIssue issue)
    {
        final StringBuilder shown = new StringBuilder();
        for (Map<String, Object> data : state.list("remoteLinks"))
        {
            if (!issue.getKey().equals(data.get("issue")))
            {
                continue;
            }
            final RemoteIssueLink link = new RemoteIssueLinkBuilder().issueId(issue.getId()).applicationType((String) data.get("applicationType"))
                    .relationship((String) data.get("relationship")).title((String) data.get("title")).summary((String) data.get("summary"))
                    .url(((String) data.get("url")).replace("${fecru.port}", String.valueOf(HostState.fecruPort())))
                    .statusName((String) data.get("status")).build();
            shown.append(link.getRelationship()).append(' ').append(link.getTitle()).append(": ").append(render(link)).append('\n');
        }
        final SoftwareLicenseVerifier licence = host.getComponent(SoftwareLicenseVerifier.class);
        if (!licence.isAllowedForSoftwareUsers(issue.getProjectObject(), host.getComponent(JiraAuthenticationContext.class).getLoggedInUser()))
        {
            return shown + "Stash commits: not shown, Jira Software is not licensed here";
        }
        return shown + describe(host.getComponent(StashCommitService.class).findCommits(issue));
    }

    private String render(RemoteIssueLink link)
    {
        for (String moduleKey : host.getModuleKeys("issue-link-renderer"))
        {
            if (host.getModuleDescriptor(moduleKey).attributeValue("application-type").equals(link.getApplicationType()))
            {
                final IssueLinkRenderer renderer = (IssueLinkRenderer) host.getModule(moduleKey);
                return renderer.shouldDisplay(link) ? Views.render(host.getResourceLocation(moduleKey, "initial-view"),
                        renderer.getInitialContext(link, Collections.<String, Object>emptyMap())).replaceAll("\\s+", " ").trim() : "(hidden)";
            }
        }
        return link.getUrl();
    }

    /** @return the commits, one a line with their changes, and what kept any link from answering */
    static String describe(CommitSearchResults results)
    {
        final StringBuilder shown = new StringBuilder("Stash commits (" + results.getCommits().size() + (results.isTruncated() ? ", more on the servers" : "")
                + "):");
        for (Commit commit : results.getCommits())
        {
            shown.append("\n  ").append(commit.getDisplayHash()).append(' ').append(commit.getRepository().getProject().getKey()).append('/')
                    .append(commit.getRepository().getName()).append(' ').append(commit.getAuthor().getDisplayName()).append(commit.isMerge() ? " (merge)" : "")
                    .append(" \"").append(Commit.trimCommitMessage(commit.getMessage())).append("\" ").append(commit.getAbsoluteUrl());
            for (Change change : commit.getChanges().getItems())
            {
                shown.append("\n    ").append(change.getType()).append(' ').append(change.getAbsoluteUrl());
            }
        }
        for (ApplicationLink link : results.getUnauthorisedLinks())
        {
            shown.append("\n  ").append(link.getName()).append(": needs the user's credentials");
        }
        for (String error : results.getErrors())
        {
            shown.append("\n  ").append(error);
        }
        return shown.toString();
    }
}
