/*
 * Part of the example host that plays Jira: the host's services that the plug-in's upgrade calls.
 * The application-links services add links and entity links to the host's state, and ask the
 * linked server for its manifest; the workflow manager keeps the data file's workflows as
 * OSWorkflow descriptors and writes a saved workflow back to the data. The listener, service,
 * database, index and Johnson services are only handed to the plug-in.
 */
package examplehost;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.EntityType;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.applinks.api.auth.AuthenticationProvider;
import com.atlassian.applinks.api.event.ApplicationLinkAddedEvent;
import com.atlassian.applinks.api.event.EntityLinkAddedEvent;
import com.atlassian.applinks.spi.Manifest;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationManager;
import com.atlassian.applinks.spi.link.ApplicationLinkDetails;
import com.atlassian.applinks.spi.link.EntityLinkBuilderFactory;
import com.atlassian.applinks.spi.link.MutableApplicationLink;
import com.atlassian.applinks.spi.link.MutatingApplicationLinkService;
import com.atlassian.applinks.spi.link.MutatingEntityLinkService;
import com.atlassian.applinks.spi.manifest.ManifestNotFoundException;
import com.atlassian.applinks.spi.manifest.ManifestRetriever;
import com.atlassian.applinks.spi.util.TypeAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.util.johnson.JohnsonProvider;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

class UpgradeHost implements MutatingApplicationLinkService, MutatingEntityLinkService, EntityLinkBuilderFactory, TypeAccessor,
        AuthenticationConfigurationManager, ManifestRetriever, WorkflowManager, ServiceManager, OfBizDelegator, IssueIndexManager,
        JohnsonProvider
{
    /** Where an application serves its manifest, relative to its URL. */
    static final String MANIFEST_PATH = "rest/applinks/1.0/manifest";
    /** The name of the workflow that is configured in files: it cannot be changed. */
    static final String SYSTEM_WORKFLOW = "jira";

    private final HostState state;
    private final Map<String, HostWorkflow> workflows = new LinkedHashMap<String, HostWorkflow>();
    /** The authentication of each link: the provider's name and its settings. */
    final Map<ApplicationId, String> authentication = new LinkedHashMap<ApplicationId, String>();

    UpgradeHost(HostState state)
    {
        this.state = state;
        for (Map.Entry<String, Object> workflow : ((Map<String, Object>) state.data.get("workflows")).entrySet())
        {
            workflows.put(workflow.getKey(), new HostWorkflow(workflow.getKey(), (List<Map<String, Object>>) workflow.getValue()));
        }
    }

    private ApplicationLinkService links()
    {
        return (ApplicationLinkService) state.service(ApplicationLinkService.class);
    }

    private void publish(Object event)
    {
        ((EventPublisher) state.service(EventPublisher.class)).publish(event);
    }

    public ApplicationLink getApplicationLink(ApplicationId id) throws TypeNotInstalledException
    {
        return links().getApplicationLink(id);
    }

    public Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type)
    {
        return links().getApplicationLinks(type);
    }

    public ApplicationLink getPrimaryApplicationLink(Class<? extends ApplicationType> type)
    {
        return links().getPrimaryApplicationLink(type);
    }

    /**
     * Only the name, the RPC URL and the id are kept. The type, and the details' display URL and
     * primary flag, are ignored, where applinks makes a link of the given type from all of its
     * details.
     */
    public MutableApplicationLink addApplicationLink(ApplicationId id, ApplicationType type, ApplicationLinkDetails details)
    {
        final HostState.HostApplicationLink link = new HostState.HostApplicationLink(details.getName(), details.getRpcUrl().toString());
        link.setId(id);
        state.links.add(link);
        publish(new ApplicationLinkAddedEvent(link));
        return link;
    }

    public Iterable<EntityLink> getEntityLinks(Object entity, Class<? extends EntityType> type)
    {
        return ((EntityLinkService) state.service(EntityLinkService.class)).getEntityLinks(entity, type);
    }

    public EntityLink addEntityLink(String localKey, Class<? extends EntityType> localType, EntityLink entityLink)
    {
        final HostState.HostEntityLink added = new HostState.HostEntityLink(localKey, entityLink.getApplicationLink(),
                entityLink.getType(), entityLink.getKey());
        state.entityLinks.add(added);
        publish(new EntityLinkAddedEvent(added, localKey, localType));
        return added;
    }

    /** The host keeps no names of entity links. */
    public EntityLinkBuilder builder()
    {
        return new EntityLinkBuilder()
        {
            private ApplicationLink applicationLink;
            private EntityType type;
            private String key;

            public EntityLinkBuilder applicationLink(ApplicationLink applicationLink)
            {
                this.applicationLink = applicationLink;
                return this;
            }

            public EntityLinkBuilder type(EntityType type)
            {
                this.type = type;
                return this;
            }

            public EntityLinkBuilder key(String key)
            {
                this.key = key;
                return this;
            }

            public EntityLinkBuilder name(String name)
            {
                return this;
            }

            // The primary flag is dropped as well, where the applinks builder would make the
            // entity link primary. The link that build() returns has a null local key;
            // addEntityLink stores a new link under its own localKey argument.
            public EntityLinkBuilder primary(boolean primary)
            {
                return this;
            }

            public EntityLink build()
            {
                return new HostState.HostEntityLink(null, applicationLink, type, key);
            }
        };
    }

    /**
     * The host knows only the one application type object FECRU. Any other class gives null, which
     * in applinks means that type is not installed.
     */
    public <T extends ApplicationType> T getApplicationType(Class<T> type)
    {
        return type.isInstance(HostState.HostApplicationLink.FECRU) ? type.cast(HostState.HostApplicationLink.FECRU) : null;
    }

    public <T extends EntityType> T getEntityType(Class<T> type)
    {
        for (EntityType entityType : new EntityType[] {HostState.HostEntityLink.REPOSITORY, HostState.HostEntityLink.CRUCIBLE_PROJECT})
        {
            if (type.isInstance(entityType))
            {
                return type.cast(entityType);
            }
        }
        return null;
    }

    /**
     * Only the provider's simple class name and the "username" setting are kept, joined as one
     * text for the applinks command. Any other settings are dropped, where applinks stores the
     * whole configuration for the link.
     */
    public void registerProvider(ApplicationId id, Class<? extends AuthenticationProvider> provider, Map<String, String> config)
    {
        authentication.put(id, provider.getSimpleName() + " as " + config.get("username"));
    }

    /** Asks the application at the URL for its manifest, and reads its id. */
    public Manifest getManifest(URI url, ApplicationType type) throws ManifestNotFoundException
    {
        try
        {
            // Only the id element of the manifest is read. A response that is not successful gives
            // a null id, so it ends in ManifestNotFoundException below, as in applinks.
            final String id = new JdkRequestFactory(url).createRequest(Request.MethodType.GET, MANIFEST_PATH).executeAndReturn(response -> {
                try
                {
                    return response.isSuccessful()
                            ? new SAXReader().read(response.getResponseBodyAsStream()).getRootElement().elementTextTrim("id")
                            : null;
                }
                catch (DocumentException e)
                {
                    throw new ResponseException("Unreadable manifest: " + e.getMessage(), e);
                }
            });
            if (id == null || id.isEmpty())
            {
                throw new ManifestNotFoundException("No manifest at " + url, null);
            }
            // The returned Manifest gives only its id, unlike the applinks manifest, which also
            // carries the name, type, URLs and versions of the application.
            return () -> new ApplicationId(id);
        }
        catch (ResponseException e)
        {
            throw new ManifestNotFoundException("No manifest at " + url, e);
        }
    }

    public JiraWorkflow getWorkflow(Issue issue)
    {
        return workflows.get(((HostState.HostIssue) issue).data.get("workflow"));
    }

    public Collection<JiraWorkflow> getWorkflows()
    {
        return new ArrayList<JiraWorkflow>(workflows.values());
    }

    /** The host keeps no drafts. */
    public JiraWorkflow getDraftWorkflow(String name)
    {
        return null;
    }

    /**
     * Saving changes only the host's data map, through the HostWorkflow that getWorkflows handed
     * out; no draft is made and nothing is audited or stored as workflow XML.
     */
    public void saveWorkflowWithoutAudit(JiraWorkflow workflow)
    {
        ((HostWorkflow) workflow).save();
    }

    /**
     * A workflow of the data file: each transition an action with its conditions (restriction)
     * and post-functions (unconditional result), each holding the arguments of its data entry.
     */
    static class HostWorkflow implements JiraWorkflow
    {
        private final String name;
        private final List<Map<String, Object>> transitions;
        private final List<ActionDescriptor> actions = new ArrayList<ActionDescriptor>();
        private final Map<AbstractDescriptor, Map<String, Object>> entries =
                new IdentityHashMap<AbstractDescriptor, Map<String, Object>>();

        HostWorkflow(String name, List<Map<String, Object>> transitions)
        {
            this.name = name;
            this.transitions = transitions;
            for (Map<String, Object> transition : transitions)
            {
                final ActionDescriptor action = new ActionDescriptor();
                action.setId(((Number) transition.get("id")).intValue());
                action.setName((String) transition.get("name"));
                final List<ConditionDescriptor> conditions = new ArrayList<ConditionDescriptor>();
                for (Map<String, Object> entry : entries(transition, "conditions"))
                {
                    final ConditionDescriptor condition = new ConditionDescriptor();
                    condition.setType("class");
                    condition.getArgs().putAll((Map<String, Object>) entry.get("args"));
                    entries.put(condition, entry);
                    conditions.add(condition);
                }
                final ConditionsDescriptor conditionsDescriptor = new ConditionsDescriptor();
                conditionsDescriptor.setType("AND");
                conditionsDescriptor.setConditions(conditions);
                final RestrictionDescriptor restriction = new RestrictionDescriptor();
                restriction.setConditionsDescriptor(conditionsDescriptor);
                action.setRestriction(restriction);
                final ResultDescriptor result = new ResultDescriptor();
                for (Map<String, Object> entry : entries(transition, "functions"))
                {
                    final FunctionDescriptor function = new FunctionDescriptor();
                    function.setType("class");
                    function.getArgs().putAll((Map<String, Object>) entry.get("args"));
                    entries.put(function, entry);
                    result.getPostFunctions().add(function);
                }
                action.setUnconditionalResult(result);
                actions.add(action);
            }
        }

        public String getName()
        {
            return name;
        }

        public Collection<ActionDescriptor> getAllActions()
        {
            return actions;
        }

        public boolean isSystemWorkflow()
        {
            return SYSTEM_WORKFLOW.equals(name);
        }

        /** Writes the descriptors' arguments, and the post-functions as they now stand, back to the data. */
        void save()
        {
            for (int i = 0; i < actions.size(); i++)
            {
                for (Object condition : actions.get(i).getRestriction().getConditionsDescriptor().getConditions())
                {
                    entries.get(condition).put("args", new LinkedHashMap<Object, Object>(((ConditionDescriptor) condition).getArgs()));
                }
                final List<Map<String, Object>> functions = new ArrayList<Map<String, Object>>();
                for (Object function : actions.get(i).getUnconditionalResult().getPostFunctions())
                {
                    final Map<String, Object> entry = entries.computeIfAbsent((AbstractDescriptor) function,
                            f -> new LinkedHashMap<String, Object>());
                    entry.put("args", new LinkedHashMap<Object, Object>(((FunctionDescriptor) function).getArgs()));
                    functions.add(entry);
                }
                transitions.get(i).put("functions", functions);
            }
        }

        private static List<Map<String, Object>> entries(Map<String, Object> transition, String key)
        {
            return (List<Map<String, Object>>) transition.getOrDefault(key, new ArrayList<Map<String, Object>>());
        }
    }
}
