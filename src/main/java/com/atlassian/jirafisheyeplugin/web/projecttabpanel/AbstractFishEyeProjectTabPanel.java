package com.atlassian.jirafisheyeplugin.web.projecttabpanel;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.plugin.projectpanel.AbstractProjectTabPanel;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.util.FishEyeUtil;
import com.atlassian.plugin.webresource.WebResourceManager;

import webwork.action.ActionContext;

/**
 * A tab of a project's page: shown to the users of Jira Software only, with the plug-in's CSS.
 */
public abstract class AbstractFishEyeProjectTabPanel extends AbstractProjectTabPanel
{
    /** The web resource module of the plug-in's CSS. */
    static final String CSS_RESOURCE = "com.atlassian.jirafisheyeplugin:css";

    protected final JiraAuthenticationContext authenticationContext;
    protected final VelocityRequestContextFactory velocityRequestContextFactory;
    protected final SoftwareLicenseVerifier softwareLicenseVerifier;
    protected final WebResourceManager webResourceManager;

    protected AbstractFishEyeProjectTabPanel(JiraAuthenticationContext authenticationContext,
            VelocityRequestContextFactory velocityRequestContextFactory, SoftwareLicenseVerifier softwareLicenseVerifier,
            WebResourceManager webResourceManager)
    {
        this.authenticationContext = authenticationContext;
        this.velocityRequestContextFactory = velocityRequestContextFactory;
        this.softwareLicenseVerifier = softwareLicenseVerifier;
        this.webResourceManager = webResourceManager;
    }

    /** @return the complete module key of the tab, which selects it on the project's page */
    protected abstract String selectedTabKey();

    /** @return whether the tab shows, the licence allowing */
    protected abstract boolean isShowPanel(BrowseContext context);

    @Override
    public boolean showPanel(BrowseContext context)
    {
        if (!softwareLicenseVerifier.isAllowedForSoftwareUsers(context.getProject(), context.getUser()))
        {
            return false;
        }
        final boolean show = isShowPanel(context);
        if (show)
        {
            webResourceManager.requireResource(CSS_RESOURCE);
        }
        return show;
    }

    /** @return the address of this tab on the project's page */
    public URI projectTabPanelURI(String projectKey) throws UnsupportedEncodingException
    {
        return URI.create(String.format("%s/browse/%s?selectedTab=%s",
                velocityRequestContextFactory.getJiraVelocityRequestContext().getCanonicalBaseUrl(),
                URLEncoder.encode(projectKey, "UTF-8"), URLEncoder.encode(selectedTabKey(), "UTF-8")));
    }

    /** @return the tab's mode, from the request's "mode" parameter */
    protected String getMode()
    {
        return ActionContext.getRequest().getParameter("mode");
    }

    protected String getText(String key)
    {
        return authenticationContext.getI18nHelper().getText(key);
    }

    /** @return the issue keys the text names, in order; empty for null */
    protected List getIssueKeysFromString(String text)
    {
        return text == null ? new ArrayList<String>() : new ArrayList<String>(FishEyeUtil.getIssueKeys(text));
    }
}
