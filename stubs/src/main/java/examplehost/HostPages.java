/*
 * Part of the example host that plays Jira: its page services, as plain stand-ins. The page for a
 * project type whose application is not licensed is a short HTML message with a link on.
 */
package examplehost;

import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.projects.unlicensed.UnlicensedProjectPageRenderer;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

class HostPages implements UnlicensedProjectPageRenderer, PageBuilderService, ApplicationProperties
{
    private final WebResourceAssembler assembler = new WebResourceAssembler()
    {
    };

    /** @return the setting jira.baseurl, else http://localhost:2990/jira (used in links only) */
    public String getBaseUrl()
    {
        return System.getProperty("jira.baseurl", "http://localhost:2990/jira");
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
