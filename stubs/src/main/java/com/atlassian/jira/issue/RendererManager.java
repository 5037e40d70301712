/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;

/** Renders text with one of the host's renderers, e.g. its wiki renderer. */
public interface RendererManager
{
    String getRenderedContent(String rendererType, String content, IssueRenderContext renderContext);
}
