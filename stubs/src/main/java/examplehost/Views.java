/*
 * Part of the example host that plays Jira: its view layer, which renders the plug-in's Velocity
 * templates from the class path with the real Velocity engine.
 */
package examplehost;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public final class Views
{
    private static VelocityEngine engine;

    private Views()
    {
    }

    /** @return the template at the given class-path location, rendered with the given context */
    public static synchronized String render(String template, Map<String, ?> context)
    {
        if (engine == null)
        {
            engine = new VelocityEngine();
            engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
            engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
            engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
            engine.init();
        }
        final StringWriter out = new StringWriter();
        engine.mergeTemplate(template.startsWith("/") ? template.substring(1) : template, "UTF-8",
                new VelocityContext(new HashMap<String, Object>(context)), out);
        return out.toString();
    }
}
