/*
 * Persists Perforce configurations as flat keyed settings, and keeps an ordered in-memory map of
 * them. refresh replaces that map whole after each write to configuration values or custom fields.
 * Project association is a key list per configuration plus one list for the null configuration. A
 * lookup checks the null list, then each configuration in stored order, then falls back to the
 * default. Writes are synchronized with one another, while reads take the volatile map without
 * locking.
 */
package com.atlassian.jirafisheyeplugin.perforce;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.event.ListenerManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.perforce.listener.JobUpdateListener;

/**
 * Keeps the Perforce configurations in the plug-in's settings: the ids in {@value #CONFIGS}, the
 * default's id in {@value #DEFAULT}, and each configuration's values and project keys under
 * {@code fisheye.p4.<id>.}. The configurations are read into memory by {@link #refresh()}, which
 * the host's start runs ({@link #onStart()}); the job listener is installed while one of them is
 * valid.
 */
public class PerforceConfigStoreImpl implements PerforceConfigStore
{
    /**
     * Holds the ids as text in stored order; that order becomes the map's order and decides which
     * configuration is the fallback default.
     */
    static final String CONFIGS = "fisheye.p4.configs";
    static final String DEFAULT = "fisheye.p4.default";
    /** The keys of the projects associated with {@link NullPerforceConfig}. */
    static final String NULL_CONFIG_PROJECTS = "fisheye.p4.null.projects";
    /** The name the job listener is installed under. */
    static final String LISTENER_NAME = "Perforce Job Listener";

    /**
     * Names beginning with text. go through getText/setText, TIMEOUT through getLong/setLong, and
     * the rest through getString/setString. readConfig and saveConfig must use the same pair for
     * each name.
     */
    private static final String PORT = "text.port";
    private static final String EXECUTABLE = "text.executable";
    private static final String USER = "user";
    private static final String PASSWORD = "password";
    private static final String CLIENT = "client";
    private static final String TIMEOUT = "timeout";
    private static final String CHARSET = "charset";
    private static final String TICKETFILE = "text.ticketfile";
    private static final String LOGLEVEL = "loglevel";
    private static final String SYSDRIVE = "sysdrive";
    private static final String SYSROOT = "text.sysroot";
    private static final String URL_JOBVIEW = "text.url.jobview";
    /**
     * saveConfig writes neither of these two. The association methods and setCustomFieldMap manage
     * them, and deleteConfig removes them with the rest.
     */
    private static final String PROJECTS = "projects";
    private static final String CUSTOMFIELDS = "customfields";

    private final FishEyeProperties properties;
    private final JiraHome jiraHome;
    private final PerforceProperties perforceProperties;
    private final AttachmentPathManager attachmentPathManager;
    /**
     * Replaced, never changed in place, so readers without the lock see either the whole old map
     * or the whole new one.
     */
    private volatile Map<Integer, PerforceConfig> configs = new LinkedHashMap<Integer, PerforceConfig>();

    /**
     * @param refreshManager not used: the configurations are read again by {@link #refresh()}
     */
    public PerforceConfigStoreImpl(FishEyeProperties properties, JiraHome jiraHome, PerforceProperties perforceProperties,
            AttachmentPathManager attachmentPathManager, RefreshManager refreshManager)
    {
        this.properties = properties;
        this.jiraHome = jiraHome;
        this.perforceProperties = perforceProperties;
        this.attachmentPathManager = attachmentPathManager;
    }

    /** Called by the host when it has enabled the plug-in. */
    public void onStart()
    {
        // Until this runs the map is empty, so getConfig(Integer) finds nothing and
        // getDefaultConfig returns null.
        refresh();
    }

    /**
     * Synchronized so that refreshes started by concurrent writes cannot interleave their reads
     * and the listener update.
     */
    public synchronized void refresh()
    {
        final Map<Integer, PerforceConfig> read = new LinkedHashMap<Integer, PerforceConfig>();
        for (String id : properties.getCollection(CONFIGS))
        {
            // A non-numeric id throws NumberFormatException here, before configs is assigned, so
            // the old map stays in place.
            read.put(Integer.valueOf(id), readConfig(Integer.valueOf(id)));
        }
        // Assigned before the listener update, so the new configurations are visible by the time
        // the listener is installed.
        configs = read;
        boolean hasValidConfig = false;
        for (PerforceConfig config : read.values())
        {
            // One valid configuration is enough; validity includes the executable's file-system
            // check.
            hasValidConfig = hasValidConfig || config.isValid();
        }
        installListenerIfValidConfigExists(hasValidConfig);
    }

    /** Installs the job listener when a valid configuration exists, and removes it when none does. */
    protected void installListenerIfValidConfigExists(boolean hasValidConfig)
    {
        // Looked up from the host's component registry on every call rather than held in a field.
        final ListenerManager listenerManager = ComponentAccessor.getComponent(ListenerManager.class);
        if (hasValidConfig)
        {
            listenerManager.createListener(LISTENER_NAME, JobUpdateListener.class);
        }
        else
        {
            listenerManager.deleteListener(JobUpdateListener.class);
        }
    }

    private PerforceConfig readConfig(Integer id)
    {
        // The custom field map is read through getCustomFieldMap, which parses its keys to Long.
        return new PerforceConfigImpl(id, properties.getText(key(id, PORT)), properties.getText(key(id, EXECUTABLE)),
                properties.getString(key(id, USER)), properties.getString(key(id, PASSWORD)), properties.getString(key(id, CLIENT)),
                properties.getLong(key(id, TIMEOUT)), properties.getString(key(id, CHARSET)),
                properties.getText(key(id, TICKETFILE)), properties.getString(key(id, LOGLEVEL)),
                properties.getString(key(id, SYSDRIVE)), properties.getText(key(id, SYSROOT)),
                properties.getText(key(id, URL_JOBVIEW)), getCustomFieldMap(id), jiraHome, perforceProperties,
                attachmentPathManager);
    }

    private static String key(Integer id, String name)
    {
        // For example, key(3, "text.port") gives fisheye.p4.3.text.port.
        return "fisheye.p4." + id + "." + name;
    }

    public PerforceConfig getDefaultConfig()
    {
        final Map<Integer, PerforceConfig> all = configs;
        final String id = properties.getString(DEFAULT);
        // DEFAULT is stored as text; a non-numeric value throws NumberFormatException here.
        final PerforceConfig config = id == null ? null : all.get(Integer.valueOf(id));
        // Returns the default that was set if it exists, and null if there are no configurations.
        // Otherwise it takes the first in stored order: with ids 2 and 5 and a default of 7, the
        // result is configuration 2.
        if (config != null || all.isEmpty())
        {
            return config;
        }
        return all.values().iterator().next();
    }

    public void setDefaultConfig(Integer id)
    {
        // The id must not be null, and whether it exists is not checked; getDefaultConfig falls
        // back when it is missing.
        properties.setString(DEFAULT, id.toString());
    }

    public List<PerforceConfig> getAllConfigs()
    {
        return new ArrayList<PerforceConfig>(configs.values());
    }

    public PerforceConfig getConfig(Integer id)
    {
        // The id -1 is never in the map, so it is tested first.
        return NullPerforceConfig.ID.equals(id) ? NullPerforceConfig.INSTANCE : configs.get(id);
    }

    public PerforceConfig getConfig(String projectKey)
    {
        // The null list is checked first, so it beats any configuration list; among
        // configurations, the first in stored order whose list holds the key wins.
        if (properties.getCollection(NULL_CONFIG_PROJECTS).contains(projectKey))
        {
            return NullPerforceConfig.INSTANCE;
        }
        for (PerforceConfig config : configs.values())
        {
            // Reads the settings on each call, so association changes take effect without a
            // refresh.
            if (properties.getCollection(key(config.getId(), PROJECTS)).contains(projectKey))
            {
                return config;
            }
        }
        // Null when no configuration is stored.
        return getDefaultConfig();
    }

    public PerforceConfig getConfig(Project project)
    {
        return getConfig(project.getKey());
    }

    public PerforceConfig getConfig(Issue issue)
    {
        return getConfig(issue.getProjectObject());
    }

    public synchronized void associateConfig(Project project, PerforceConfig config)
    {
        final String projectKey = project.getKey();
        // Removes the key from the null list and from every stored configuration's list, including
        // the target's. The project then ends up listed once, under the given configuration only.
        removeProject(projectKey, NULL_CONFIG_PROJECTS);
        for (Integer id : configs.keySet())
        {
            removeProject(projectKey, key(id, PROJECTS));
        }
        final String projectsKey = projectsKey(config);
        final List<String> projects = properties.getCollection(projectsKey);
        // No refresh, since getConfig reads associations straight from the settings.
        projects.add(projectKey);
        properties.setCollection(projectsKey, projects);
    }

    public synchronized void disassociateConfig(Project project, PerforceConfig config)
    {
        // Removes the key from the given list only; if it is in no other list, the next lookup
        // falls back to the default.
        removeProject(project.getKey(), projectsKey(config));
    }

    private void removeProject(String projectKey, String projectsKey)
    {
        final List<String> projects = properties.getCollection(projectsKey);
        // Writes only when something was removed; List.remove removes only the first occurrence.
        if (projects.remove(projectKey))
        {
            properties.setCollection(projectsKey, projects);
        }
    }

    private static String projectsKey(PerforceConfig config)
    {
        // Every project of the null configuration shares one list.
        return NullPerforceConfig.ID.equals(config.getId()) ? NULL_CONFIG_PROJECTS : key(config.getId(), PROJECTS);
    }

    public Collection<String> getAssociatedProjects(PerforceConfig config)
    {
        return properties.getCollection(projectsKey(config));
    }

    public synchronized void saveConfig(PerforceConfig config)
    {
        // A null id means a new configuration, which gets the next id appended to CONFIGS. With an
        // id, the values overwrite that id's settings and the id list is left as it is.
        Integer id = config.getId();
        if (id == null)
        {
            id = getNextId();
            final List<String> ids = properties.getCollection(CONFIGS);
            ids.add(id.toString());
            properties.setCollection(CONFIGS, ids);
        }
        properties.setText(key(id, PORT), config.getPort());
        properties.setText(key(id, EXECUTABLE), config.getExecutablePath());
        properties.setString(key(id, USER), config.getUser());
        properties.setString(key(id, PASSWORD), config.getPassword());
        properties.setString(key(id, CLIENT), config.getClient());
        properties.setLong(key(id, TIMEOUT), config.getTimeout());
        properties.setString(key(id, CHARSET), config.getCharset());
        properties.setText(key(id, TICKETFILE), config.getTicketfile());
        properties.setString(key(id, LOGLEVEL), config.getLogLevel());
        properties.setString(key(id, SYSDRIVE), config.getSysDrive());
        properties.setText(key(id, SYSROOT), config.getSysRoot());
        properties.setText(key(id, URL_JOBVIEW), config.getUrlJobView());
        // Rebuilds every configuration object from the settings and updates the listener.
        refresh();
    }

    /** Deletes the configuration and its associations; when it was the last, the null associations go too. */
    public synchronized void deleteConfig(Integer id)
    {
        final List<String> ids = properties.getCollection(CONFIGS);
        // Removing the PROJECTS list below sends the associated projects back to the default on
        // their next lookup.
        ids.remove(id.toString());
        properties.setCollection(CONFIGS, ids);
        for (String name : new String[] { PORT, EXECUTABLE, USER, PASSWORD, CLIENT, TIMEOUT, CHARSET, TICKETFILE, LOGLEVEL,
                SYSDRIVE, SYSROOT, URL_JOBVIEW, PROJECTS, CUSTOMFIELDS })
        {
            properties.removeProperty(key(id, name));
        }
        // With no configuration left, the null list is cleared too, so those projects are no
        // longer excluded; lookups then return null.
        if (ids.isEmpty())
        {
            properties.removeProperty(NULL_CONFIG_PROJECTS);
        }
        // A DEFAULT that names the deleted id stays, and getDefaultConfig falls back to the first
        // remaining configuration.
        refresh();
    }

    public Integer getNextId()
    {
        // With ids 1, 4 and 2 the next is 5; with none it is 1.
        int max = 0;
        for (String id : properties.getCollection(CONFIGS))
        {
            max = Math.max(max, Integer.parseInt(id));
        }
        return max + 1;
    }

    public Map<Long, String> getCustomFieldMap(Integer id)
    {
        final Map<Long, String> customFieldMap = new LinkedHashMap<Long, String>();
        for (Map.Entry<String, String> entry : properties.getMap(key(id, CUSTOMFIELDS)).entrySet())
        {
            // Keys are stored as text and parsed here; a non-numeric key throws
            // NumberFormatException.
            customFieldMap.put(Long.valueOf(entry.getKey()), entry.getValue());
        }
        return customFieldMap;
    }

    public synchronized void setCustomFieldMap(Map<String, String> customFieldMap, Integer id)
    {
        // Keys stay text in the settings; the refresh rebuilds the configurations, so their
        // getCustomFieldMappings show the new map.
        properties.setMap(key(id, CUSTOMFIELDS), customFieldMap);
        refresh();
    }
}
