/*
 * Part of the example host that plays Jira: the services that the plug-in's tab panels are given.
 * The wiki renderer is a plain stand-in: it escapes the text, links [text|url] and keeps line
 * breaks. The web-resource manager only records what a page required.
 */
package examplehost;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugin.webresource.WebResourceManager;

import org.apache.commons.lang3.StringEscapeUtils;

class TabPanelHost implements RendererManager, VelocityRequestContextFactory, WebResourceManager
{
    private static final Pattern WIKI_LINK = Pattern.compile("\\[([^|\\]]+)\\|([^\\]]+)\\]");

    private final ExampleHost host;
    private final Set<String> requiredResources = new LinkedHashSet<String>();

    TabPanelHost(ExampleHost host)
    {
        this.host = host;
    }

    public String getRenderedContent(String rendererType, String content, IssueRenderContext renderContext)
    {
        final Matcher links = WIKI_LINK.matcher(StringEscapeUtils.escapeHtml4(content == null ? "" : content));
        final StringBuffer html = new StringBuffer();
        while (links.find())
        {
            links.appendReplacement(html, Matcher.quoteReplacement("<a href=\"" + links.group(2) + "\">" + links.group(1) + "</a>"));
        }
        links.appendTail(html);
        return html.toString().replace("\n", "<br/>\n");
    }

    /** The canonical base URL is the host's setting jira.baseurl. */
    public VelocityRequestContext getJiraVelocityRequestContext()
    {
        return () -> host.getComponent(ApplicationProperties.class).getString("jira.baseurl");
    }

    public void requireResource(String moduleCompleteKey)
    {
        requiredResources.add(moduleCompleteKey);
    }

    /** @return the web resources required since the last call, which the page would load */
    Set<String> takeRequiredResources()
    {
        final Set<String> required = new LinkedHashSet<String>(requiredResources);
        requiredResources.clear();
        return required;
    }
}
