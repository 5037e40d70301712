/*
 * Stand-in for the host's (Jira) API: only the members the plug-in calls. A module's velocity
 * resources are rendered by the example host's view layer (examplehost.Views).
 */
package com.atlassian.jira.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.module.ModuleFactory;

import examplehost.Views;

import org.dom4j.Element;

/** A module of a plug-in, known by its key, with velocity views named in its descriptor. */
public abstract class AbstractJiraModuleDescriptor
{
    protected final JiraAuthenticationContext authenticationContext;
    private final Map<String, String> views = new HashMap<String, String>();
    private String completeKey;

    protected AbstractJiraModuleDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory)
    {
        this.authenticationContext = authenticationContext;
    }

    /** Reads the module's key and its resources of type velocity from its descriptor element. */
    public void init(Plugin plugin, Element element)
    {
        completeKey = plugin.getKey() + ":" + element.attributeValue("key");
        for (Element resource : (List<Element>) element.elements("resource"))
        {
            if ("velocity".equals(resource.attributeValue("type")))
            {
                views.put(resource.attributeValue("name"), resource.attributeValue("location"));
            }
        }
    }

    public String getCompleteKey()
    {
        return completeKey;
    }

    /** @return the named view rendered with the given parameters and the user's texts as "i18n" */
    public String getHtml(String resourceName, Map<String, ?> params)
    {
        final Map<String, Object> context = new HashMap<String, Object>(params);
        context.put("i18n", authenticationContext.getI18nHelper());
        return Views.render(views.get(resourceName), context);
    }
}
