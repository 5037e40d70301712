/*
 * Part of the example host that plays Jira: the plug-in's issue and project tabs, made from their
 * modules as Jira makes them (the module's class by constructor injection, then its descriptor),
 * and its charts, served by file name as Jira's chart servlet serves them.
 */
package examplehost;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel3;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptorImpl;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.plugin.projectpanel.AbstractProjectTabPanel;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptorImpl;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import webwork.action.ActionContext;

public final class TabPanelCommands
{
    private TabPanelCommands()
    {
    }

    /**
     * issuetab MODULE ISSUE | projecttab MODULE PROJECT [mode=MODE] | chart FILE OUT: shows a tab
     * as Jira would (hidden, or its HTML), or writes a chart's image to a file.
     */
    static String run(ExampleHost host, String command, List<String> words)
    {
        switch (command)
        {
            case "issuetab":
                return issueTab(host, words.get(0), host.getState().issue(words.get(1)));
            case "projecttab":
                return projectTab(host, words.get(0), words.get(1), words.size() > 2 ? words.get(2).replaceFirst("^mode=", "") : null);
            default:
                return chart(words.get(0), words.get(1));
        }
    }

    private static String issueTab(ExampleHost host, String moduleKey, Issue issue)
    {
        final AbstractIssueTabPanel3 panel = module(host, moduleKey);
        final ApplicationUser user = host.getComponent(JiraAuthenticationContext.class).getLoggedInUser();
        if (!panel.showPanel(new ShowPanelRequest(issue, user)))
        {
            return "hidden";
        }
        return page(host, render(panel.getActions(new GetActionsRequest(issue, user, false))));
    }

    private static String projectTab(ExampleHost host, String moduleKey, String projectKey, String mode)
    {
        final AbstractProjectTabPanel panel = module(host, moduleKey);
        final BrowseContext context = browseContext(host, projectKey);
        if (!panel.showPanel(context))
        {
            return "hidden";
        }
        setMode(mode);
        return page(host, panel.getHtml(context));
    }

    /** chart FILE OUT: the chart image of that name in the temporary folder, copied to OUT. */
    private static String chart(String fileName, String out)
    {
        final File chart = new File(System.getProperty("java.io.tmpdir"), new File(fileName).getName());
        try
        {
            Files.copy(chart.toPath(), Paths.get(out), StandardCopyOption.REPLACE_EXISTING);
            return "wrote " + out + " (" + chart.length() + " bytes)";
        }
        catch (IOException e)
        {
            return "error: no chart " + fileName;
        }
    }

    /** @return the page: the web resources the tab required, then its HTML */
    private static String page(ExampleHost host, String html)
    {
        final StringBuilder page = new StringBuilder();
        for (String resource : host.getComponent(TabPanelHost.class).takeRequiredResources())
        {
            page.append("<!-- web resource ").append(resource).append(" -->\n");
        }
        return page.append(html).toString();
    }

    /**
     * @return the tab panel of the module with the given key, made as Jira makes it: its class by
     *         constructor injection, given its descriptor
     */
    public static <T> T module(ExampleHost host, String moduleKey)
    {
        final Element element = moduleElement(moduleKey);
        final Object panel = host.getModule(moduleKey);
        final JiraAuthenticationContext authenticationContext = host.getComponent(JiraAuthenticationContext.class);
        final AbstractJiraModuleDescriptor descriptor;
        if (panel instanceof AbstractIssueTabPanel3)
        {
            final IssueTabPanelModuleDescriptorImpl issueTabDescriptor = new IssueTabPanelModuleDescriptorImpl(authenticationContext,
                    ModuleFactory.LEGACY_MODULE_FACTORY);
            ((AbstractIssueTabPanel3) panel).init(issueTabDescriptor);
            descriptor = issueTabDescriptor;
        }
        else
        {
            final ProjectTabPanelModuleDescriptorImpl projectTabDescriptor = new ProjectTabPanelModuleDescriptorImpl(authenticationContext,
                    ModuleFactory.LEGACY_MODULE_FACTORY);
            ((AbstractProjectTabPanel) panel).init(projectTabDescriptor);
            descriptor = projectTabDescriptor;
        }
        descriptor.init(() -> element.getDocument().getRootElement().attributeValue("key"), element);
        return (T) panel;
    }

    /** @return the HTML of the entries of an issue tab, one after the other */
    public static String render(List<IssueAction> actions)
    {
        final List<String> html = new ArrayList<String>();
        for (IssueAction action : actions)
        {
            html.add(action.getHtml());
        }
        return String.join("\n", html);
    }

    /** @return what the current user browses: the project with the given key */
    public static BrowseContext browseContext(ExampleHost host, String projectKey)
    {
        final Project project = host.getState().projects.get(projectKey);
        final ApplicationUser user = host.getComponent(JiraAuthenticationContext.class).getLoggedInUser();
        return new BrowseContext()
        {
            public ApplicationUser getUser()
            {
                return user;
            }

            public Project getProject()
            {
                return project;
            }
        };
    }

    /** Makes the current request one whose parameter "mode" is the given mode (null for none). */
    public static void setMode(String mode)
    {
        ActionContext.setRequest((HttpServletRequest) Proxy.newProxyInstance(TabPanelCommands.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) && "mode".equals(args[0]) ? mode : null));
    }

    private static Element moduleElement(String moduleKey)
    {
        try
        {
            final Document descriptor = new SAXReader().read(TabPanelCommands.class.getClassLoader().getResource(ExampleHost.DESCRIPTOR));
            for (Element element : (List<Element>) descriptor.getRootElement().elements())
            {
                if (moduleKey.equals(element.attributeValue("key")))
                {
                    return element;
                }
            }
        }
        catch (DocumentException e)
        {
            throw new IllegalStateException("Cannot read the plug-in descriptor", e);
        }
        throw new IllegalArgumentException("The plug-in has no module " + moduleKey);
    }
}
