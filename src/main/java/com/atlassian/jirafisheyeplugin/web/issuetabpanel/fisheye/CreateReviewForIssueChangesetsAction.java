/*
 * Renders the createissuereview template for changesets on one instance. The template receives the
 * changesets, the instance's URL, a title of the form key: summary, a description, an escaping
 * helper and the Crucible project to preselect. The Source tab adds this entry only when every
 * shown changeset is on one Crucible-enabled URL.
 */
package com.atlassian.jirafisheyeplugin.web.issuetabpanel.fisheye;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Changeset;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.util.JiraFisheyeEscapeTools;

/**
 * The form on an issue's Source tab that creates a Crucible review of the issue's changesets, on
 * their instance, titled after the issue.
 */
public class CreateReviewForIssueChangesetsAction extends AbstractIssueAction
{
    private final Collection<Changeset> changesets;
    private final Issue issue;
    private final FishEyeInstance instance;
    private final String crucibleProject;

    /**
     * @param crucibleProject the Crucible project the review is created in; null lets the user
     *        choose
     */
    public CreateReviewForIssueChangesetsAction(IssueTabPanelModuleDescriptor descriptor, Collection<Changeset> changesets, Issue issue,
            FishEyeInstance instance, String crucibleProject)
    {
        super(descriptor);
        this.changesets = changesets;
        this.issue = issue;
        this.instance = instance;
        this.crucibleProject = crucibleProject;
    }

    public Collection<Changeset> getChangesets()
    {
        return changesets;
    }

    @Override
    public String getHtml()
    {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("changesets", changesets);
        // instance must not be null, since its URL is read here.
        params.put("fisheyeurl", instance.getUrl());
        final String summary = issue.getSummary();
        // E.g. issue ABC-12 with summary Fix login gives the title ABC-12: Fix login.
        params.put("title", issue.getKey() + ": " + summary);
        final String description = issue.getDescription();
        // An issue with no description falls back to its summary, so this value is null only when
        // both are null.
        params.put("description", description != null ? description : summary);
        params.put("jfpTextutils", new JiraFisheyeEscapeTools());
        params.put("crucibleProject", crucibleProject);
        return getDescriptorHtml("createissuereview", params);
    }

    /**
     * getHtml renders through this method, so a subclass can capture or replace the template
     * output.
     */
    protected String getDescriptorHtml(String template, Map params)
    {
        return descriptor.getHtml(template, params);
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
