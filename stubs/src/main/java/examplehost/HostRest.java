/*
 * Part of the example host that plays Jira: its REST layer, a plain stand-in. It finds the
 * resource class of the plug-in's "rest" modules (a class of the module's packages whose @Path is
 * the rest of the URL), makes it by injection, reads the JSON body into its @POST method's
 * argument and writes the method's answer as JSON.
 */
package examplehost;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.ws.rs.POST;
import javax.ws.rs.Path;

import com.google.common.reflect.ClassPath;

import org.codehaus.jackson.map.ObjectMapper;
import org.dom4j.Element;

class HostRest
{
    private final ExampleHost host;
    private final ObjectMapper mapper = new ObjectMapper();

    HostRest(ExampleHost host)
    {
        this.host = host;
    }

    /**
     * @param path e.g. /rest/jirafisheyeplugin/1.0/commithook: the module's path and version, then the resource's path
     * @return the resource's answer, as JSON
     */
    String post(String path, String json) throws IOException
    {
        for (String moduleKey : host.getModuleKeys("rest"))
        {
            final Element module = host.getModuleDescriptor(moduleKey);
            final String base = "/rest" + module.attributeValue("path") + "/" + module.attributeValue("version") + "/";
            if (!path.startsWith(base))
            {
                continue;
            }
            for (Element pkg : (Iterable<Element>) module.elements("package"))
            {
                for (ClassPath.ClassInfo info : ClassPath.from(HostRest.class.getClassLoader()).getTopLevelClasses(pkg.getTextTrim()))
                {
                    final Class<?> type = info.load();
                    final Path resourcePath = type.getAnnotation(Path.class);
                    if (resourcePath != null && resourcePath.value().replaceAll("^/|/$", "").equals(path.substring(base.length())))
                    {
                        return mapper.writeValueAsString(invoke(type, json));
                    }
                }
            }
        }
        throw new IllegalArgumentException("No REST resource at " + path);
    }

    private Object invoke(Class<?> type, String json) throws IOException
    {
        for (Method method : type.getMethods())
        {
            if (method.isAnnotationPresent(POST.class) && method.getParameterCount() == 1)
            {
                try
                {
                    return method.invoke(host.create(type), mapper.readValue(json, method.getParameterTypes()[0]));
                }
                catch (InvocationTargetException e)
                {
                    throw new IllegalStateException(type.getSimpleName() + " failed: " + e.getCause(), e.getCause());
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(type.getName() + " takes no POST");
    }
}
