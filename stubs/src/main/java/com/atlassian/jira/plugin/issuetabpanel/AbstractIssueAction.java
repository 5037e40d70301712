/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** An issue tab entry rendered from the panel module's "action" template. */
public abstract class AbstractIssueAction implements IssueAction
{
    protected final IssueTabPanelModuleDescriptor descriptor;

    public AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    public String getHtml()
    {
        final Map<String, Object> params = new HashMap<String, Object>();
        populateVelocityParams(params);
        params.put("action", this);
        return descriptor.getHtml("action", params);
    }

    protected abstract void populateVelocityParams(Map params);

    public abstract Date getTimePerformed();

    public boolean isDisplayActionAllTab()
    {
        return false;
    }
}
