/*
 * Part of the example host that plays Jira: the commands that show what the plug-in's upgrade left
 * behind, the application links and the workflows.
 */
package examplehost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class UpgradeCommands
{
    private final HostState state;
    private final UpgradeHost upgradeHost;

    UpgradeCommands(ExampleHost host)
    {
        this.state = host.getState();
        this.upgradeHost = (UpgradeHost) state.service(UpgradeHost.class);
    }

    String run(String command)
    {
        return "applinks".equals(command) ? applinks() : workflows();
    }

    /**
     * applinks: each application link, with its authentication, its properties and the entity
     * links of the Jira projects to it.
     */
    private String applinks()
    {
        final List<String> shown = new ArrayList<String>();
        for (HostState.HostApplicationLink link : state.links)
        {
            final List<String> entityLinks = new ArrayList<String>();
            for (HostState.HostEntityLink entityLink : state.entityLinks)
            {
                if (entityLink.getApplicationLink() == link)
                {
                    entityLinks.add(entityLink.projectKey + " -> "
                            + (entityLink.getType() == HostState.HostEntityLink.REPOSITORY ? "repository " : "project ") + entityLink.getKey());
                }
            }
            shown.add(link.getName() + " (id " + link.getId().get() + ") at " + link.getRpcUrl() + ", authentication "
                    + upgradeHost.authentication.getOrDefault(link.getId(), "none") + "\n  properties " + link.properties()
                    + "\n  entity links " + entityLinks);
        }
        return String.join("\n", shown);
    }

    /**
     * workflows: each transition of each workflow, with the module key or class name of its
     * conditions and of its post-functions.
     */
    private String workflows()
    {
        final List<String> shown = new ArrayList<String>();
        for (Map.Entry<String, Object> workflow : ((Map<String, Object>) state.data.get("workflows")).entrySet())
        {
            for (Map<String, Object> transition : (List<Map<String, Object>>) workflow.getValue())
            {
                shown.add(workflow.getKey() + " / " + transition.get("name") + ": conditions " + keys(transition, "conditions")
                        + ", post-functions " + keys(transition, "functions"));
            }
        }
        return String.join("\n", shown);
    }

    private static List<String> keys(Map<String, Object> transition, String key)
    {
        final List<String> keys = new ArrayList<String>();
        for (Map<String, Object> entry : (List<Map<String, Object>>) transition.getOrDefault(key, new ArrayList<Object>()))
        {
            keys.add(Commands.moduleOrClass(entry));
        }
        return keys;
    }
}
