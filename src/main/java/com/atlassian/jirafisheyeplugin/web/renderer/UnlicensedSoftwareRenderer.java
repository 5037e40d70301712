package com.atlassian.jirafisheyeplugin.web.renderer;

import java.util.Optional;

/**
 * Renders the page shown in place of the plug-in's pages when Jira Software is not licensed.
 */
public interface UnlicensedSoftwareRenderer
{
    /**
     * @param projectKey the project the page was for, linked from the page; empty for a global page
     * @return the page's HTML
     */
    String render(Optional<String> projectKey);
}
