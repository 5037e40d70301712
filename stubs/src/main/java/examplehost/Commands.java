/*
 * Part of the example host that plays Jira: the typed commands, each printing what Jira
 * would show.
 */
package examplehost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.applinks.api.event.ApplicationLinkAddedEvent;
import com.atlassian.applinks.api.event.ApplicationLinkAuthConfigChangedEvent;
import com.atlassian.applinks.api.event.ApplicationLinkDeletedEvent;
import com.atlassian.applinks.api.event.ApplicationLinkDetailsChangedEvent;
import com.atlassian.applinks.api.event.ApplicationLinksIDChangedEvent;
import com.atlassian.applinks.api.event.EntityLinkAddedEvent;
import com.atlassian.applinks.api.event.EntityLinkDeletedEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jirafisheyeplugin.config.crucible.CrucibleProjectStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeRepositoryStore;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

class Commands
{
    private final ExampleHost host;
    private final HostState state;

    Commands(ExampleHost host)
    {
        this.host = host;
        this.state = host.getState();
    }

    String run(String command, List<String> words)
    {
        switch (command)
        {
            case "condition":
                return condition(words.get(0), state.issue(words.get(1)), arguments(words.subList(2, words.size()), words.get(0), words.get(1))) ? "pass" : "fail";
            case "transitions":
                return transitions(state.issue(words.get(0)));
            case "applink":
                return applink(words);
            case "entitylink":
                return entitylink(words);
            case "transition": case "event": case "jobfield": case "operations": case "p4config":
                return new PerforceCommands(host).run(command, words);
            case "action":
                return new ActionCommands(host).run(words);
            case "applinks": case "workflows":
                return new UpgradeCommands(host).run(command);
            case "issuetab": case "projecttab": case "chart":
                return TabPanelCommands.run(host, command, words);
            case "commit": case "links":
                return new CommitCommands(host).run(command, words);
            default:
                return "error: unknown command " + command + " (try condition, transitions, applink, entitylink, transition, event, "
                        + "jobfield, operations, p4config, action, applinks, workflows, issuetab, projecttab, chart, commit, links)";
        }
    }

    /**
     * condition MODULE-KEY-OR-CLASS ISSUE-KEY [arg=value ...]: evaluates the plug-in's workflow
     * condition on the issue, with the arguments its workflow gives that condition and those on the
     * line.
     */
    boolean condition(String moduleKey, HostState.HostIssue issue, Map<String, String> arguments)
    {
        final Map<String, Object> transientVars = new HashMap<String, Object>();
        transientVars.put("originalissueobject", issue);
        try
        {
            // Hands the condition null as its PropertySet and a transientVars map holding only the
            // issue under "originalissueobject", whereas OSWorkflow passes a condition the
            // workflow entry's property set and fills transientVars with further entries such as
            // the context, entry, store and action id, so a condition that reads any of these
            // fails here but not in Jira.
            return ((Condition) (moduleKey.contains(".") ? host.create(conditionClass(moduleKey)) : host.getModule(moduleKey)))
                    .passesCondition(transientVars, arguments, null);
        }
        catch (WorkflowException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private Map<String, String> arguments(List<String> words, String moduleKey, String issueKey)
    {
        final Map<String, String> arguments = new HashMap<String, String>();
        for (Map<String, Object> transition : transitionsOf(state.issue(issueKey)))
        {
            for (Map<String, Object> condition : (List<Map<String, Object>>) transition.get("conditions"))
            {
                if (moduleKey.equals(moduleOrClass(condition)))
                {
                    arguments.putAll((Map<String, String>) condition.get("args"));
                }
            }
        }
        for (String word : words)
        {
            arguments.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
        }
        return arguments;
    }

    /** transitions ISSUE-KEY: the transitions of the issue's workflow whose conditions all pass. */
    private String transitions(HostState.HostIssue issue)
    {
        final List<String> shown = new ArrayList<String>();
        for (Map<String, Object> transition : transitionsOf(issue))
        {
            boolean passes = true;
            for (Map<String, Object> condition : (List<Map<String, Object>>) transition.get("conditions"))
            {
                passes = passes && condition(moduleOrClass(condition), issue, (Map<String, String>) condition.get("args"));
            }
            if (passes)
            {
                shown.add((String) transition.get("name"));
            }
        }
        return issue.getKey() + ": " + String.join(", ", shown);
    }

    /** @return the module key of a condition or post-function, or for one that names its class, that class name */
    static String moduleOrClass(Map<String, Object> entry)
    {
        return entry.get("module") != null ? (String) entry.get("module")
                : (String) ((Map<String, Object>) entry.get("args")).get("class.name");
    }

    private static Class<?> conditionClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalArgumentException("No condition class " + name, e);
        }
    }

    List<Map<String, Object>> transitionsOf(HostState.HostIssue issue)
    {
        return (List<Map<String, Object>>) ((Map<String, Object>) state.data.get("workflows")).get(issue.data.get("workflow"));
    }

    /**
     * applink add NAME URL | applink update NAME-OR-ID name=NEW url=NEW | applink delete NAME-OR-ID |
     * applink relink NAME-OR-ID NEW-ID | applink auth NAME-OR-ID: changes the application links and
     * tells the plug-in, then shows the instance it keeps.
     */
    private String applink(List<String> words)
    {
        final EventPublisher eventPublisher = host.getComponent(EventPublisher.class);
        final HostState.HostApplicationLink link;
        switch (words.get(0))
        {
            case "add":
                link = new HostState.HostApplicationLink(words.get(1), words.get(2));
                state.links.add(link);
                eventPublisher.publish(new ApplicationLinkAddedEvent(link));
                break;
            case "update":
                link = state.link(words.get(1));
                for (String word : words.subList(2, words.size()))
                {
                    if (word.startsWith("name="))
                    {
                        link.setName(word.substring(5));
                    }
                    else if (word.startsWith("url="))
                    {
                        link.setUrl(word.substring(4));
                    }
                }
                eventPublisher.publish(new ApplicationLinkDetailsChangedEvent(link));
                break;
            case "delete":
                link = state.link(words.get(1));
                state.links.remove(link);
                eventPublisher.publish(new ApplicationLinkDeletedEvent(link));
                return "deleted " + link.getName() + "; FishEye instances: " + host.getComponent(FishEyeInstanceStore.class).getAllFishEyeInstances();
            case "relink":
                link = state.link(words.get(1));
                final ApplicationId oldId = link.getId();
                link.setId(new ApplicationId(words.get(2)));
                eventPublisher.publish(new ApplicationLinksIDChangedEvent(link, oldId));
                break;
            case "auth":
                link = state.link(words.get(1));
                eventPublisher.publish(new ApplicationLinkAuthConfigChangedEvent(link));
                break;
            default:
                return "error: applink add|update|delete|relink|auth";
        }
        return describe(link);
    }

    /**
     * entitylink add|delete PROJECT-KEY LINK-NAME-OR-ID repository|project KEY: links the Jira
     * project to the link's repository or Crucible project, or removes that link, and tells the
     * plug-in; then shows whether the project is mapped.
     */
    private String entitylink(List<String> words)
    {
        final String projectKey = words.get(1);
        final HostState.HostApplicationLink link = state.link(words.get(2));
        final boolean repository = "repository".equals(words.get(3));
        final String key = words.get(4);
        final EventPublisher eventPublisher = host.getComponent(EventPublisher.class);
        if ("add".equals(words.get(0)))
        {
            final HostState.HostEntityLink entityLink = new HostState.HostEntityLink(projectKey, link,
                    repository ? HostState.HostEntityLink.REPOSITORY : HostState.HostEntityLink.CRUCIBLE_PROJECT, key);
            state.entityLinks.add(entityLink);
            eventPublisher.publish(new EntityLinkAddedEvent(entityLink, projectKey, JiraProjectEntityType.class));
        }
        else
        {
            for (HostState.HostEntityLink entityLink : new ArrayList<HostState.HostEntityLink>(state.entityLinks))
            {
                if (entityLink.projectKey.equals(projectKey) && entityLink.getApplicationLink() == link && entityLink.getKey().equals(key)
                        && entityLink.getType() == (repository ? HostState.HostEntityLink.REPOSITORY : HostState.HostEntityLink.CRUCIBLE_PROJECT))
                {
                    state.entityLinks.remove(entityLink);
                    eventPublisher.publish(new EntityLinkDeletedEvent(entityLink, projectKey, JiraProjectEntityType.class));
                }
            }
        }
        if (repository)
        {
            return projectKey + (host.getComponent(FishEyeRepositoryStore.class).isMapped(projectKey) ? " is" : " is not")
                    + " mapped to a FishEye repository";
        }
        return "Jira projects mapped to Crucible project " + key + ": "
                + host.getComponent(CrucibleProjectStore.class).getJiraProjectsMappedToCrucibleProject(key, link.getId());
    }

    private String describe(HostState.HostApplicationLink link)
    {
        final FishEyeInstance instance = host.getComponent(FishEyeInstanceStore.class).getFishEyeInstance(link.getId());
        if (instance == null)
        {
            return "no FishEye instance for " + link.getName();
        }
        final List<String> repositories = new ArrayList<String>();
        for (FishEyeRepository repository : host.getComponent(FishEyeRepositoryStore.class).getRepositoriesForInstance(link.getId()))
        {
            repositories.add(repository.getName());
        }
        return "FishEye instance " + instance.getName() + " (id " + link.getId() + ") at " + instance.getUrl()
                + ": crucible=" + instance.isCru() + ", crucible standalone=" + instance.isCruStandalone()
                + ", repositories=" + repositories;
    }
}
