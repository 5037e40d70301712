/*
 * Example host that plays Jira for the plug-in: it reads the plug-in's descriptor, makes each
 * component and module class by constructor injection from the plug-in's components and the
 * host's stand-in services, enables the plug-in, and runs typed commands, printing what
 * Jira would show. Its state lives in memory, seeded from a JSON data file (see the README).
 */
package examplehost;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.jira.component.ComponentAccessor;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ExampleHost implements ComponentAccessor.Worker
{
    static final String DESCRIPTOR = "atlassian-plugin.xml";

    private final HostState state;
    private final Map<String, Element> components = new LinkedHashMap<String, Element>();
    private final Map<String, Element> modules = new LinkedHashMap<String, Element>();
    private final Map<String, Object> instances = new HashMap<String, Object>();
    private final Set<String> creating = new HashSet<String>();

    /** Loads the plug-in into a host whose state comes from the given data file, and enables it. */
    public ExampleHost(File dataFile) throws IOException
    {
        state = new HostState(dataFile, this);
        final Document descriptor;
        try
        {
            descriptor = new SAXReader().read(ExampleHost.class.getClassLoader().getResource(DESCRIPTOR));
        }
        catch (DocumentException e)
        {
            throw new IOException("Cannot read the plug-in descriptor", e);
        }
        for (Element element : (List<Element>) descriptor.getRootElement().elements())
        {
            if ("component".equals(element.getName()))
            {
                components.put(element.attributeValue("key"), element);
            }
            else if (element.attributeValue("key") != null)
            {
                modules.put(element.attributeValue("key"), element);
            }
        }
        ComponentAccessor.initialiseWorker(this);
        for (String key : components.keySet())
        {
            state.enable(getComponent(key));
        }
        state.announceLinks(getComponent(com.atlassian.event.api.EventPublisher.class));
    }

    /** @return the plug-in's component with the given key, made on first use */
    public Object getComponent(String key)
    {
        Object instance = instances.get(key);
        if (instance == null)
        {
            if (!creating.add(key))
            {
                throw new IllegalStateException("Components depend on each other in a circle: " + creating);
            }
            instance = create(loadClass(components.get(key).attributeValue("class")));
            creating.remove(key);
            instances.put(key, instance);
        }
        return instance;
    }

    /** @return the object behind the module with the given key: for a workflow condition or function, its condition or function class */
    public Object getModule(String key)
    {
        final Element module = modules.get(key);
        if (module == null)
        {
            throw new IllegalArgumentException("The plug-in has no module " + key);
        }
        final Element workflowClass = module.element(module.getName().replace("workflow-", "") + "-class");
        return create(loadClass(workflowClass != null ? workflowClass.getTextTrim() : module.attributeValue("class")));
    }

    /** @return the keys of the plug-in's modules of the given type, e.g. {@code project-operation} */
    public List<String> getModuleKeys(String moduleType)
    {
        final List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, Element> module : modules.entrySet())
        {
            if (module.getValue().getName().equals(moduleType))
            {
                keys.add(module.getKey());
            }
        }
        return keys;
    }

    /** @return the class-path location of the module's resource with the given name, e.g. its view */
    public String getResourceLocation(String moduleKey, String resourceName)
    {
        for (Element resource : (List<Element>) modules.get(moduleKey).elements("resource"))
        {
            if (resourceName.equals(resource.attributeValue("name")))
            {
                return resource.attributeValue("location");
            }
        }
        throw new IllegalArgumentException("The module " + moduleKey + " has no resource " + resourceName);
    }

    /** @return the descriptor's element of the module with the given key */
    Element getModuleDescriptor(String moduleKey)
    {
        return modules.get(moduleKey);
    }

    /** @return the host's or the plug-in's component of the given type, or null if neither has one */
    public <T> T getComponent(Class<T> type)
    {
        final Object service = state.service(type);
        return type.cast(service != null ? service : findComponent(type));
    }

    public <T> T getOSGiComponentInstanceOfType(Class<T> type)
    {
        return getComponent(type);
    }

    public HostState getState()
    {
        return state;
    }

    /** Makes an object as the host would: its largest public constructor, each argument by type. */
    Object create(Class<?> type)
    {
        final Constructor<?> constructor = Arrays.stream(type.getConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount))
                .orElseThrow(() -> new IllegalStateException(type + " has no public constructor"));
        final Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++)
        {
            arguments[i] = constructor.getParameterTypes()[i] == Set.class
                    ? componentsOfType((Class<?>) ((ParameterizedType) constructor.getGenericParameterTypes()[i]).getActualTypeArguments()[0])
                    : resolve(constructor.getParameterTypes()[i]);
        }
        try
        {
            return constructor.newInstance(arguments);
        }
        catch (InvocationTargetException e)
        {
            throw new IllegalStateException("Cannot make " + type.getName(), e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot make " + type.getName(), e);
        }
    }

    private Object resolve(Class<?> type)
    {
        final Object component = getComponent(type);
        if (component == null)
        {
            throw new IllegalStateException("Neither the host nor the plug-in has a component of type " + type.getName());
        }
        return component;
    }

    /** @return the plug-in's components of the given type: the host hands a set of them to a set parameter */
    private Set<Object> componentsOfType(Class<?> type)
    {
        final Set<Object> found = new LinkedHashSet<Object>();
        for (Map.Entry<String, Element> component : components.entrySet())
        {
            if (type.isAssignableFrom(loadClass(component.getValue().attributeValue("class"))))
            {
                found.add(getComponent(component.getKey()));
            }
        }
        return found;
    }

    private Object findComponent(Class<?> type)
    {
        for (Map.Entry<String, Element> component : components.entrySet())
        {
            if (type.isAssignableFrom(loadClass(component.getValue().attributeValue("class"))))
            {
                return getComponent(component.getKey());
            }
        }
        return null;
    }

    private static Class<?> loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException("The descriptor names a missing class " + name, e);
        }
    }

    /** Runs one command line and returns what the host shows. */
    public String run(String line)
    {
        final List<String> words = new ArrayList<String>(Arrays.asList(line.trim().split("\\s+")));
        final String command = words.remove(0);
        try
        {
            return new Commands(this).run(command, words);
        }
        catch (RuntimeException e)
        {
            return "error: " + e.getMessage();
        }
    }

    /**
     * Usage: ExampleHost DATA-FILE [COMMAND ...]. Runs each command given as an argument, or else
     * each line of standard input.
     */
    public static void main(String[] args) throws IOException
    {
        final ExampleHost host = new ExampleHost(new File(args[0]));
        if (args.length > 1)
        {
            for (String command : Arrays.copyOfRange(args, 1, args.length))
            {
                System.out.println(host.run(command));
            }
        }
        else
        {
            final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null)
            {
                if (line.trim().length() > 0)
                {
                    System.out.println(host.run(line));
                }
            }
        }
        host.stop();
    }

    /** Stops the FishEye/Crucible replacement, if this host started it. */
    public void stop()
    {
        state.stop();
    }
}
