package com.atlassian.jirafisheyeplugin.web.issuetabpanel.fisheye;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Changeset;
import com.atlassian.jirafisheyeplugin.util.JiraFisheyeEscapeTools;

/**
 * The changesets of an issue beyond those shown in full: a link that opens a table of them.
 */
public class ViewChangeSetsSummaryAction extends AbstractIssueAction
{
    private final List<Changeset> changesets;
    private final String wordingI18nKey;
    private final int shown;

    /**
     * @param wordingI18nKey the text of the link, given the number of changesets shown in full
     */
    public ViewChangeSetsSummaryAction(IssueTabPanelModuleDescriptor descriptor, List<Changeset> changesets, String wordingI18nKey, int shown)
    {
        super(descriptor);
        this.changesets = changesets;
        this.wordingI18nKey = wordingI18nKey;
        this.shown = shown;
    }

    public List<Changeset> getChangesets()
    {
        return changesets;
    }

    public String getWordingI18nKey()
    {
        return wordingI18nKey;
    }

    @Override
    public String getHtml()
    {
        return descriptor.getHtml("viewchangesetssummary", Map.of("changesets", changesets, "wording", wordingI18nKey,
                "shown", String.valueOf(shown), "jfpTextutils", new JiraFisheyeEscapeTools()));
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
