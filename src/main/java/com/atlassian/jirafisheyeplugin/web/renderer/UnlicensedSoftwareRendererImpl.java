/*
 * Shows the host's page for an unlicensed application by handing off to
 * UnlicensedProjectPageRenderer. It passes a fresh assembler from PageBuilderService and the
 * Software application type. When a project key is given, it also passes that project's browse
 * URL, built on the SAL base URL.
 */
package com.atlassian.jirafisheyeplugin.web.renderer;

import com.atlassian.jira.projects.unlicensed.UnlicensedProjectPageRenderer;
import com.atlassian.jirafisheyeplugin.util.FishEyeUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.Optional;

/**
 * Hands on to the host's page for projects whose application is not licensed, with a link to the
 * project's page when a project is known.
 */
public class UnlicensedSoftwareRendererImpl implements UnlicensedSoftwareRenderer
{
    private final UnlicensedProjectPageRenderer unlicensedProjectPageRenderer;
    private final PageBuilderService pageBuilderService;
    private final ApplicationProperties applicationProperties;

    public UnlicensedSoftwareRendererImpl(UnlicensedProjectPageRenderer unlicensedProjectPageRenderer,
            PageBuilderService pageBuilderService, ApplicationProperties applicationProperties)
    {
        this.unlicensedProjectPageRenderer = unlicensedProjectPageRenderer;
        this.pageBuilderService = pageBuilderService;
        this.applicationProperties = applicationProperties;
    }

    public String render(Optional<String> projectKey)
    {
        if (projectKey.isPresent())
        {
            // For example, base URL B and key ABC give "B/browse/ABC". The key is appended exactly
            // as given.
            final String projectUrl = applicationProperties.getBaseUrl() + "/browse/" + projectKey.get();
            return unlicensedProjectPageRenderer.render(pageBuilderService.assembler(), FishEyeUtil.SOFTWARE_TYPE, projectUrl);
        }
        // The renderer overload without a project URL is used when no project key is given.
        return unlicensedProjectPageRenderer.render(pageBuilderService.assembler(), FishEyeUtil.SOFTWARE_TYPE);
    }
}
