package com.atlassian.jirafisheyeplugin.perforce;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

/**
 * The Perforce configurations, the default one, and the projects each is associated with. A
 * project with no association of its own uses the default; one associated with
 * {@link NullPerforceConfig#INSTANCE} uses none.
 */
public interface PerforceConfigStore
{
    /** @return the default configuration: the one set, else the first; null if there is none */
    PerforceConfig getDefaultConfig();

    void setDefaultConfig(Integer id);

    /** @return every configuration, in stored order */
    List<PerforceConfig> getAllConfigs();

    /** @return the configuration with the id, {@link NullPerforceConfig#INSTANCE} for its id, or null */
    PerforceConfig getConfig(Integer id);

    /** @return the configuration of the project with the key, else the default (null if there is none) */
    PerforceConfig getConfig(String projectKey);

    PerforceConfig getConfig(Project project);

    PerforceConfig getConfig(Issue issue);

    /** Associates the project with the configuration, instead of any other. */
    void associateConfig(Project project, PerforceConfig config);

    void disassociateConfig(Project project, PerforceConfig config);

    /** @return the keys of the projects associated with the configuration */
    Collection<String> getAssociatedProjects(PerforceConfig config);

    /** Saves the configuration; one without an id is added under {@link #getNextId()}. */
    void saveConfig(PerforceConfig config);

    void deleteConfig(Integer id);

    /** @return the id a new configuration gets: one more than the highest stored */
    Integer getNextId();

    /** @return the job field of each custom field, by custom field id; never null */
    Map<Long, String> getCustomFieldMap(Integer id);

    /** @param customFieldMap the job field of each custom field, by custom field id as text */
    void setCustomFieldMap(Map<String, String> customFieldMap, Integer id);

    /** Reads the configurations again from the settings. */
    void refresh();
}
