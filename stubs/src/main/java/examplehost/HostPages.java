/*
 * Part of the example host that plays Jira: its page services, as plain stand-ins. The page for a
 * project type whose application is not licensed is a short HTML message with a link on.
 */
package examplehost;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.projects.unlicensed.UnlicensedProjectPageRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

class HostPages implements UnlicensedProjectPageRenderer, PageBuilderService, com.atlassian.sal.api.ApplicationProperties
{
    private final ExampleHost host;
    private final WebResourceAssembler assembler = new WebResourceAssembler()
    {
    };

    HostPages(ExampleHost host)
    {
        this.host = host;
    }

    /** @return the host's setting jira.baseurl */
    public String getBaseUrl()
    {
        return host.getComponent(ApplicationProperties.class).getString("jira.baseurl");
    }

    public WebResourceAssembler assembler()
    {
        return assembler;
    }

    public String render(WebResourceAssembler assembler, ProjectTypeKey projectType)
    {
        return render(assembler, projectType, getBaseUrl());
    }

    public String render(WebResourceAssembler assembler, ProjectTypeKey projectType, String projectUrl)
    {
        return "<div id=\"unlicensed-project-type\"><p>The application of " + projectType + " projects is not licensed.</p>"
                + "<a class=\"aui-button\" href=\"" + projectUrl + "\">Continue</a></div>";
    }
}
