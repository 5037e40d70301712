/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.projects.unlicensed;

import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

/** Renders the page that tells a user the application of a type of project is not licensed. */
public interface UnlicensedProjectPageRenderer
{
    /** @return the page's HTML */
    String render(WebResourceAssembler assembler, ProjectTypeKey projectType);

    /** @return the page's HTML, with a link back to the project */
    String render(WebResourceAssembler assembler, ProjectTypeKey projectType, String projectUrl);
}
