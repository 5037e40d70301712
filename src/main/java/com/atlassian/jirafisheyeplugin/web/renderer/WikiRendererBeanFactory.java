package com.atlassian.jirafisheyeplugin.web.renderer;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

/**
 * Makes the beans that render commit and review text as wiki markup.
 */
public interface WikiRendererBeanFactory
{
    /** @return a bean that renders for the first issue a text names */
    WikiRendererBean constructBean();

    /** @return a bean that renders for the issue */
    WikiRendererBean constructBean(Issue issue);

    /** @return a bean that renders for the first of the project's issues a text names */
    WikiRendererBean constructBean(Project project);
}
