/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import webwork.action.Action;
import webwork.action.ActionSupport;

/** The base of the host's web actions (WebWork 1): the user, the texts, errors and redirects. */
public class JiraWebActionSupport extends ActionSupport
{
    private String redirect;

    public ApplicationUser getLoggedInUser()
    {
        final JiraAuthenticationContext context = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        return context == null ? null : context.getLoggedInUser();
    }

    /** @return the text in the user's language; the key if there is none */
    @Override
    public String getText(String key)
    {
        final JiraAuthenticationContext context = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        final I18nHelper i18n = context == null ? null : context.getI18nHelper();
        final String text = i18n == null ? null : i18n.getText(key);
        return text == null ? key : text;
    }

    public boolean hasAnyErrors()
    {
        return !getErrors().isEmpty() || !getErrorMessages().isEmpty();
    }

    /** Sends the browser to the URL; the result shows nothing. */
    public String getRedirect(String url)
    {
        redirect = url;
        return Action.NONE;
    }

    /** @return where {@link #getRedirect(String)} sent the browser, or null */
    public String getRedirectUrl()
    {
        return redirect;
    }
}
