package com.atlassian.jirafisheyeplugin.web.issuetabpanel.fisheye;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jirafisheyeplugin.util.JiraFisheyeEscapeTools;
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
        this.issueUrl = baseUrl + "/browse/" + issueKey;
    }

    @Override
    public String getHtml()
    {
        return descriptor.getHtml("viewrepositoryerrors", Map.of("errors", errors,
                "retryurl", issueUrl + "?page=" + descriptor.getCompleteKey(), "jfpTextutils", new JiraFisheyeEscapeTools()));
    }

    @Override
    protected void populateVelocityParams(Map params)
    {
    }

    @Override
    public Date getTimePerformed()
    {
        return null;
    }
}
