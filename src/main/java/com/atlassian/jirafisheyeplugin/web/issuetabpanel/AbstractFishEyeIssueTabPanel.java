/*
 * Base of the plugin's issue tabs. Jira calls showPanel, which first asks the licence verifier
 * whether the issue's project and the remote user may see Software features, and only then asks
 * the subclass's isShowPanel. Subclasses also get translated text through the authentication
 * context, and a helper that wraps a plain message as a tab entry.
 */
package com.atlassian.jirafisheyeplugin.web.issuetabpanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.tabpanels.GenericMessageAction;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel3;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.web.issuetabpanel.generic.SimpleGenericMessageAction;

/**
 * A tab of an issue's page: shown to the users of Jira Software only.
 */
public abstract class AbstractFishEyeIssueTabPanel extends AbstractIssueTabPanel3
{
    protected final JiraAuthenticationContext authenticationContext;
    protected final SoftwareLicenseVerifier softwareLicenseVerifier;

    protected AbstractFishEyeIssueTabPanel(JiraAuthenticationContext authenticationContext, SoftwareLicenseVerifier softwareLicenseVerifier)
    {
        this.authenticationContext = authenticationContext;
        this.softwareLicenseVerifier = softwareLicenseVerifier;
    }

    @Override
    public boolean showPanel(ShowPanelRequest request)
    {
        final Project project = request.issue().getProjectObject();
        // The && short-circuits, so isShowPanel and every check it makes are skipped when the
        // licence check fails.
        return softwareLicenseVerifier.isAllowedForSoftwareUsers(project, request.remoteUser())
                && isShowPanel(request.issue(), project, request.remoteUser());
    }

    /** @return whether the tab shows, the licence allowing */
    protected abstract boolean isShowPanel(Issue issue, Project project, ApplicationUser user);

    protected String getText(String key)
    {
        // Looks the key up through the authentication context's I18nHelper, so the text follows
        // that context's user.
        return authenticationContext.getI18nHelper().getText(key);
    }

    protected GenericMessageAction getGenericMessageAction(String text)
    {
        return new SimpleGenericMessageAction(text);
    }
}
