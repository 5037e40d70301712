/*
 * Part of the example host that plays Jira: the host's state, kept in memory and seeded from the
 * data file, and the host's services that the plug-in's components are given.
 */
package examplehost;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.EntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleProjectEntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeRepositoryEntityType;
import com.atlassian.applinks.api.application.stash.StashApplicationType;
import com.atlassian.applinks.api.event.ApplicationLinkAddedEvent;
import com.atlassian.applinks.spi.link.MutableApplicationLink;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.software.api.project.SoftwareProjectTypeService;
import com.atlassian.jira.software.api.roles.LicenseService;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import fecru.FecruServer;
import stash.StashServer;

import org.codehaus.jackson.map.ObjectMapper;

public class HostState
{
    /** @return the port of the FishEye/Crucible replacement: the setting fecru.port, else 3990 */
    static int fecruPort()
    {
        return Integer.getInteger("fecru.port", 3990);
    }

    final Map<String, Object> data;
    final Map<String, HostProject> projects = new LinkedHashMap<String, HostProject>();
    final Map<String, HostIssue> issues = new LinkedHashMap<String, HostIssue>();
    final List<HostApplicationLink> links = new ArrayList<HostApplicationLink>();
    final List<HostEntityLink> entityLinks = new ArrayList<HostEntityLink>();
    private final Map<String, PropertySet> propertySets = new HashMap<String, PropertySet>();
    private final List<Object> listeners = new ArrayList<Object>();
    private final List<Object> services = new ArrayList<Object>();
    private FecruServer fecru;
    private StashServer stash;

    HostState(File dataFile, ExampleHost host) throws IOException
    {
        data = new ObjectMapper().readValue(dataFile, Map.class);
        for (Map<String, Object> project : list("projects"))
        {
            projects.put((String) project.get("key"), new HostProject(project));
        }
        for (Map<String, Object> issue : list("issues"))
        {
            issues.put((String) issue.get("key"), new HostIssue(issue, projects.get(issue.get("project"))));
        }
        final PropertySet settings = propertySet("jira.plugin.fisheye");
        for (Map.Entry<String, Object> setting : ((Map<String, Object>) data.getOrDefault("settings", Collections.emptyMap())).entrySet())
        {
            settings.setString(setting.getKey(), String.valueOf(setting.getValue()).replace("${data}", dataFile.getAbsoluteFile().getParent())
                    .replace("${fecru.port}", String.valueOf(fecruPort())));
        }
        for (Map<String, Object> link : list("applicationLinks"))
        {
            links.add(new HostApplicationLink((String) link.get("name"), (String) link.get("type"), (String) link.get("url")));
        }
        services.add(host);
        services.add(new HostServices());
        services.add(new HostPages(host));
        services.add(new PerforceHost(host, this, dataFile));
        services.add(new UpgradeHost(this));
        services.add(new HostI18n());
        services.add(new TabPanelHost(host));
        services.add(new HostWorkflows(host));
        startFecru(new File(dataFile.getAbsoluteFile().getParentFile(), (String) data.get("fecruData")));
        try
        {
            stash = StashServer.startUnlessRunning(new File(dataFile.getAbsoluteFile().getParentFile(), (String) data.get("stashData")));
        }
        catch (IOException | RuntimeException e)
        {
            // the FishEye/Crucible replacement stops, so that the error shows and the program ends
            stop();
            throw e;
        }
    }

    /** Starts the FishEye/Crucible replacement on this machine, unless one already listens on the port. */
    private void startFecru(File fecruData) throws IOException
    {
        try
        {
            fecru = new FecruServer(fecruData);
            fecru.start(fecruPort());
        }
        catch (BindException e)
        {
            fecru = null;
        }
    }

    void stop()
    {
        if (fecru != null)
        {
            fecru.stop();
        }
        if (stash != null)
        {
            stash.stop();
        }
    }

    /** @return the host's service of the given type, or null if the host has none */
    Object service(Class<?> type)
    {
        for (Object service : services)
        {
            if (type.isInstance(service))
            {
                return service;
            }
        }
        return null;
    }

    /** Starts an enabled component, as the host does for those that need it. */
    void enable(Object component)
    {
        try
        {
            component.getClass().getMethod("onStart").invoke(component);
        }
        catch (NoSuchMethodException e)
        {
            // nothing to start
        }
        catch (InvocationTargetException e)
        {
            throw new IllegalStateException("Cannot start " + component.getClass().getName(), e.getCause());
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Tells the plug-in about the links of the data file, as if each had been added now. */
    void announceLinks(EventPublisher eventPublisher)
    {
        for (HostApplicationLink link : links)
        {
            eventPublisher.publish(new ApplicationLinkAddedEvent(link));
        }
    }

    HostApplicationLink link(String name)
    {
        for (HostApplicationLink link : links)
        {
            if (link.getName().equals(name) || link.getId().get().equals(name))
            {
                return link;
            }
        }
        throw new IllegalArgumentException("No application link " + name);
    }

    HostIssue issue(String key)
    {
        final HostIssue issue = issues.get(key);
        if (issue == null)
        {
            throw new IllegalArgumentException("No issue " + key);
        }
        return issue;
    }

    PropertySet propertySet(String key)
    {
        return propertySets.computeIfAbsent(key, k -> {
            final MemoryPropertySet propertySet = new MemoryPropertySet();
            propertySet.init(null, null);
            return propertySet;
        });
    }

    List<Map<String, Object>> list(String key)
    {
        return (List<Map<String, Object>>) data.getOrDefault(key, Collections.emptyList());
    }

    /** A project or an issue of the data file, known by its id and key. */
    abstract static class HostEntity
    {
        final Map<String, Object> data;

        HostEntity(Map<String, Object> data)
        {
            this.data = data;
        }

        public Long getId()
        {
            return ((Number) data.get("id")).longValue();
        }

        public String getKey()
        {
            return (String) data.get("key");
        }
    }

    static class HostProject extends HostEntity implements Project
    {
        HostProject(Map<String, Object> data)
        {
            super(data);
        }

        public String getName()
        {
            return (String) data.get("name");
        }
    }

    static class HostIssue extends HostEntity implements MutableIssue
    {
        private final Project project;

        HostIssue(Map<String, Object> data, Project project)
        {
            super(data);
            this.project = project;
        }

        public Project getProjectObject()
        {
            return project;
        }

        public String getSummary()
        {
            return (String) data.get("summary");
        }

        public String getDescription()
        {
            return (String) data.get("description");
        }

        /** @return the issue's type as the data file names it ("type"), or null */
        public IssueType getIssueTypeObject()
        {
            return data.containsKey("type") ? () -> (String) data.get("type") : null;
        }

        /** @return the issue's priority as the data file names it ("priority"), or null */
        public Priority getPriorityObject()
        {
            return data.containsKey("priority") ? () -> (String) data.get("priority") : null;
        }
    }

    /** A link to a FishEye/Crucible (type "fecru") or Stash ("stash") server; its display and RPC URLs are the same. */
    static class HostApplicationLink implements MutableApplicationLink
    {
        static final ApplicationType FECRU = new FishEyeCrucibleApplicationType()
        {
        };
        private static final ApplicationType STASH = new StashApplicationType()
        {
        };

        private ApplicationId id = new ApplicationId(UUID.randomUUID().toString());
        private String name;
        private URI url;
        private final ApplicationType type;
        private final Map<String, Object> properties = new HashMap<String, Object>();

        HostApplicationLink(String name, String url)
        {
            this(name, "fecru", url);
        }

        HostApplicationLink(String name, String type, String url)
        {
            this.name = name;
            this.type = "stash".equals(type) ? STASH : FECRU;
            setUrl(url);
        }

        void setName(String name)
        {
            this.name = name;
        }

        void setId(ApplicationId id)
        {
            this.id = id;
        }

        void setUrl(String url)
        {
            this.url = URI.create(url.replace("${fecru.port}", String.valueOf(fecruPort())).replace("${stash.port}",
                    String.valueOf(StashServer.port())));
        }

        public ApplicationId getId()
        {
            return id;
        }

        public ApplicationType getType()
        {
            return type;
        }

        public String getName()
        {
            return name;
        }

        public URI getDisplayUrl()
        {
            return url;
        }

        public URI getRpcUrl()
        {
            return url;
        }

        public Object getProperty(String key)
        {
            return properties.get(key);
        }

        public Object putProperty(String key, Object value)
        {
            return properties.put(key, value);
        }

        public Object removeProperty(String key)
        {
            return properties.remove(key);
        }

        /** @return the link's properties, by key */
        Map<String, Object> properties()
        {
            return new TreeMap<String, Object>(properties);
        }

        public ApplicationLinkRequestFactory createAuthenticatedRequestFactory()
        {
            return new JdkRequestFactory(url);
        }
    }

    /** A link from a Jira project to a FishEye repository or a Crucible project of an application link. */
    static class HostEntityLink implements EntityLink
    {
        static final EntityType REPOSITORY = new FishEyeRepositoryEntityType()
        {
        };
        static final EntityType CRUCIBLE_PROJECT = new FishEyeCrucibleProjectEntityType()
        {
        };

        final String projectKey;
        private final ApplicationLink applicationLink;
        private final EntityType type;
        private final String key;

        HostEntityLink(String projectKey, ApplicationLink applicationLink, EntityType type, String key)
        {
            this.projectKey = projectKey;
            this.applicationLink = applicationLink;
            this.type = type;
            this.key = key;
        }

        public String getKey()
        {
            return key;
        }

        public EntityType getType()
        {
            return type;
        }

        public ApplicationLink getApplicationLink()
        {
            return applicationLink;
        }
    }

    /**
     * The host's services. Jira Software is not licensed here: the licence service refuses every
     * check.
     */
    class HostServices implements ProjectManager, IssueManager, JiraPropertySetFactory, ApplicationLinkService,
            EntityLinkService, EventPublisher, JiraAuthenticationContext, PermissionManager, FeatureManager, LicenseService,
            SoftwareProjectTypeService
    {
        private final ApplicationUser currentUser = () -> (String) data.get("currentUser");
        private final HostI18n i18n = new HostI18n();

        public MutableIssue getIssueObject(String key)
        {
            return issues.get(key);
        }

        public MutableIssue getIssueObject(Long id)
        {
            for (HostIssue issue : issues.values())
            {
                if (issue.getId().equals(id))
                {
                    return issue;
                }
            }
            return null;
        }

        public ApplicationUser getLoggedInUser()
        {
            return currentUser;
        }

        public com.atlassian.jira.util.I18nHelper getI18nHelper()
        {
            return i18n;
        }

        public ApplicationUser getUser()
        {
            return currentUser;
        }

        /** The users of the data file may do anything; anonymous users nothing. */
        public boolean hasPermission(int permissionsId, Issue issue, ApplicationUser user)
        {
            // Ignores permissionsId and the issue, so any user listed in the data file passes
            // every permission check, whereas Jira checks the given permission against the issue's
            // permission scheme.
            return user != null && ((List<?>) data.get("users")).contains(user.getName());
        }

        public boolean hasPermission(int permissionsId, Project project, ApplicationUser user)
        {
            return hasPermission(permissionsId, user);
        }

        /** The users of the data file hold every global permission. */
        public boolean hasPermission(int permissionsId, ApplicationUser user)
        {
            return hasPermission(permissionsId, (Issue) null, user);
        }

        /** No dark feature is enabled here. */
        public boolean isEnabled(String featureKey)
        {
            // Fixed false for every key, unlike Jira's FeatureManager, which reports true for
            // features that are switched on.
            return false;
        }

        public Project getProjectObjByKey(String key)
        {
            return projects.get(key);
        }

        public List<Project> getProjectObjects()
        {
            return new ArrayList<Project>(projects.values());
        }

        public Project getProjectObj(Long id)
        {
            for (HostProject project : projects.values())
            {
                if (project.getId().equals(id))
                {
                    return project;
                }
            }
            return null;
        }

        public java.util.Set<String> getAllIssueKeys(Long issueId)
        {
            final MutableIssue issue = getIssueObject(issueId);
            // Gives only the issue's current key, whereas Jira also returns the keys an issue had
            // before it was moved.
            return issue == null ? Collections.<String>emptySet() : Collections.singleton(issue.getKey());
        }

        public PropertySet buildCachingDefaultPropertySet(String key)
        {
            return propertySet(key);
        }

        public ApplicationLink getApplicationLink(ApplicationId id)
        {
            for (HostApplicationLink link : links)
            {
                if (link.getId().equals(id))
                {
                    return link;
                }
            }
            return null;
        }

        public Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type)
        {
            final List<ApplicationLink> found = new ArrayList<ApplicationLink>();
            for (HostApplicationLink link : links)
            {
                if (type.isInstance(link.getType()))
                {
                    found.add(link);
                }
            }
            return found;
        }

        public ApplicationLink getPrimaryApplicationLink(Class<? extends ApplicationType> type)
        {
            final Iterable<ApplicationLink> found = getApplicationLinks(type);
            // Takes the first link of the type in data-file order, where the applinks library
            // returns the link marked as primary.
            return found.iterator().hasNext() ? found.iterator().next() : null;
        }

        public Iterable<EntityLink> getEntityLinks(Object entity, Class<? extends EntityType> type)
        {
            final List<EntityLink> found = new ArrayList<EntityLink>();
            for (HostEntityLink link : entityLinks)
            {
                if (entity instanceof Project && link.projectKey.equals(((Project) entity).getKey()) && type.isInstance(link.getType()))
                {
                    found.add(link);
                }
            }
            return found;
        }

        public void publish(Object event)
        {
            for (Object listener : new ArrayList<Object>(listeners))
            {
                for (Method method : listener.getClass().getMethods())
                {
                    if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isInstance(event))
                    {
                        try
                        {
                            method.invoke(listener, event);
                        }
                        catch (InvocationTargetException e)
                        {
                            throw new IllegalStateException("A listener failed on " + event.getClass().getSimpleName(), e.getCause());
                        }
                        catch (IllegalAccessException e)
                        {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }

        public void register(Object listener)
        {
            listeners.add(listener);
        }

        public void unregister(Object listener)
        {
            listeners.remove(listener);
        }

        public boolean hasSoftwareLicense()
        {
            return false;
        }

        public boolean hasActiveSoftwareLicense()
        {
            return false;
        }

        public boolean isSoftwareUserLimitExceeded()
        {
            return false;
        }

        public boolean isSoftwareUser(ApplicationUser user)
        {
            return false;
        }

        public boolean isSoftwareProject(Project project)
        {
            return project instanceof HostProject && "software".equals(((HostProject) project).data.get("type"));
        }
    }
}
