/*
 * Part of the example host that plays Jira: the host's services for the plug-in's Perforce jobs.
 * Its home directory (the data file's "home", relative to the data file), the issue-event
 * listeners it has installed, its custom fields (the data file's "customFields") and their values
 * on the issues (each issue's "customFieldValues", by field id), its users and its base URL.
 */
package examplehost;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.event.ListenerManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventListener;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

class PerforceHost implements JiraHome, AttachmentPathManager, ListenerManager, CustomFieldManager, CustomFieldValuePersister,
        UserManager, ApplicationProperties
{
    private final ExampleHost host;
    private final HostState state;
    private final File home;
    private final Map<Class<?>, IssueEventListener> listeners = new LinkedHashMap<Class<?>, IssueEventListener>();
    private final Map<String, Object> values = new HashMap<String, Object>();

    PerforceHost(ExampleHost host, HostState state, File dataFile)
    {
        this.host = host;
        this.state = state;
        this.home = new File(dataFile.getAbsoluteFile().getParentFile(), (String) state.data.getOrDefault("home", "home"));
        for (HostState.HostIssue issue : state.issues.values())
        {
            for (Map.Entry<String, Object> value : ((Map<String, Object>) issue.data.getOrDefault("customFieldValues",
                    Collections.emptyMap())).entrySet())
            {
                setValue(Long.valueOf(value.getKey()), issue.getId(), value.getValue());
            }
        }
    }

    /** Stores the field's value on the issue, as an edit of the issue does; null removes it. */
    void setValue(Long fieldId, Long issueId, Object value)
    {
        values.put(fieldId + "/" + issueId, value);
    }

    /** Tells every installed listener of the event. */
    void fire(IssueEvent event)
    {
        for (IssueEventListener listener : new ArrayList<IssueEventListener>(listeners.values()))
        {
            listener.workflowEvent(event);
        }
    }

    boolean isInstalled(Class<?> listenerClass)
    {
        return listeners.containsKey(listenerClass);
    }

    public File getHome()
    {
        return home;
    }

    public File getCachesDirectory()
    {
        return new File(home, "caches");
    }

    public File getDataDirectory()
    {
        return new File(home, "data");
    }

    public File getExportDirectory()
    {
        return new File(home, "export");
    }

    public File getLogDirectory()
    {
        return new File(home, "log");
    }

    public File getPluginsDirectory()
    {
        return new File(home, "plugins");
    }

    public String getAttachmentPath()
    {
        return new File(getDataDirectory(), "attachments").getPath();
    }

    public void createListener(String name, Class<? extends IssueEventListener> listenerClass)
    {
        if (!listeners.containsKey(listenerClass))
        {
            try
            {
                listeners.put(listenerClass, listenerClass.getConstructor().newInstance());
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException("Cannot make the listener " + name, e);
            }
        }
    }

    public void deleteListener(Class<? extends IssueEventListener> listenerClass)
    {
        listeners.remove(listenerClass);
    }

    /** Every issue has every custom field of the data file. */
    public List<CustomField> getCustomFieldObjects(Issue issue)
    {
        final List<CustomField> fields = new ArrayList<CustomField>();
        for (Map<String, Object> field : state.list("customFields"))
        {
            fields.add(new HostCustomField(field));
        }
        return fields;
    }

    public List<Object> getValues(CustomField field, Long issueId)
    {
        final Object value = values.get(field.getIdAsLong() + "/" + issueId);
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    public ApplicationUser getUserByKey(String userKey)
    {
        return ((List<?>) state.data.get("users")).contains(userKey) ? () -> userKey : null;
    }

    /** The host's settings are the data file's {@code applicationProperties}. */
    public String getString(String key)
    {
        return (String) ((Map<String, Object>) state.data.getOrDefault("applicationProperties", Collections.emptyMap())).get(key);
    }

    /** A custom field of the data file: {@code id}, {@code name} and {@code type}, the key of its type's module. */
    class HostCustomField implements CustomField
    {
        private final Map<String, Object> data;

        HostCustomField(Map<String, Object> data)
        {
            this.data = data;
        }

        public String getId()
        {
            return "customfield_" + getIdAsLong();
        }

        public Long getIdAsLong()
        {
            return ((Number) data.get("id")).longValue();
        }

        public String getName()
        {
            return (String) data.get("name");
        }

        String getTypeKey()
        {
            return (String) data.get("type");
        }

        public CustomFieldType getCustomFieldType()
        {
            return (CustomFieldType) host.getModule(getTypeKey());
        }

        public Object getValue(Issue issue)
        {
            return getCustomFieldType().getValueFromIssue(this, issue);
        }
    }
}
