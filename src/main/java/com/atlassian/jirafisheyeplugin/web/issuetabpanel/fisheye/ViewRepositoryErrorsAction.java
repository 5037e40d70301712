/*
 * Builds the issue-tab entry that lists the repositories which failed to answer for an issue, with
 * a retry link. forIssue turns the SourceErrorReport collection into error beans through
 * ErrorBeanUtils and reads the canonical base URL from the Velocity request context. The
 * constructor fixes the issue's browse URL once. getHtml then adds a page parameter naming this
 * module and renders the "viewrepositoryerrors" template.
 */
package com.atlassian.jirafisheyeplugin.web.issuetabpanel.fisheye;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.domain.fisheye.SourceErrorReport;
import com.atlassian.jirafisheyeplugin.util.JiraFisheyeEscapeTools;
import com.atlassian.jirafisheyeplugin.web.errorbeans.ErrorBeanUtils;
import com.atlassian.jirafisheyeplugin.web.errorbeans.ErrorBeanUtils.ErrorBean;

/**
 * The repositories that could not be asked for an issue's tab, with a link that shows the tab again.
 */
public class ViewRepositoryErrorsAction extends AbstractIssueAction
{
    private final List<ErrorBean> errors;
    private final String issueUrl;

    /**
     * @param baseUrl the host's canonical base URL
     */
    public ViewRepositoryErrorsAction(IssueTabPanelModuleDescriptor descriptor, List<ErrorBean> errors, String baseUrl, String issueKey)
    {
        super(descriptor);
        this.errors = errors;
        // Built once per action. For example, base URL B and key ABC-1 give "B/browse/ABC-1".
        this.issueUrl = baseUrl + "/browse/" + issueKey;
    }

    /** @return the errors of the repositories that could not be asked for the issue's tab */
    public static ViewRepositoryErrorsAction forIssue(IssueTabPanelModuleDescriptor descriptor, ErrorBeanUtils errorBeanUtils,
            Collection<SourceErrorReport> errors, VelocityRequestContextFactory velocityRequestContextFactory, Issue issue)
    {
        return new ViewRepositoryErrorsAction(descriptor, errorBeanUtils.createErrorBeans(errors),
                velocityRequestContextFactory.getJiraVelocityRequestContext().getCanonicalBaseUrl(), issue.getKey());
    }

    @Override
    public String getHtml()
    {
        // Map.of throws NullPointerException on a null value, so errors must not be null. The
        // retry URL becomes, for example, "B/browse/ABC-1?page=" followed by the descriptor's
        // complete key.
        return descriptor.getHtml("viewrepositoryerrors", Map.of("errors", errors,
                "retryurl", issueUrl + "?page=" + descriptor.getCompleteKey(), "jfpTextutils", new JiraFisheyeEscapeTools()));
    }

    /**
     * Left empty because getHtml passes its own parameter map to the template.
     */
    @Override
    protected void populateVelocityParams(Map params)
    {
    }

    @Override
    public Date getTimePerformed()
    {
        // The entry carries no date of its own.
        return null;
    }
}
