package com.atlassian.jirafisheyeplugin.upgrade;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.event.ListenerManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.johnson.JohnsonProvider;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jirafisheyeplugin.perforce.PerforceConfigStore;
import com.atlassian.jirafisheyeplugin.perforce.PerforceProperties;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.upgrade.tasks.FishEyeUpgradeTask;
import com.atlassian.jirafisheyeplugin.upgrade.tasks.UpdateConditionsToPlugins2NamespaceTask;
import com.atlassian.jirafisheyeplugin.upgrade.tasks.perforce.PerforceUpdateCreateJobFunctionTask;
import com.atlassian.jirafisheyeplugin.upgrade.tasks.ual.UalUpgradeTask;
import com.atlassian.jirafisheyeplugin.upgrade.ual.CrucibleEnabledPropertyFixup;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalCheckBypass;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalFullMigrator;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalUpgrader;
import com.atlassian.jirafisheyeplugin.upgrade.ual.event.UpgradeFinishedEvent;
import com.atlassian.jirafisheyeplugin.upgrade.ual.event.UpgradeStartedEvent;

/**
 * Runs the upgrade tasks that are needed: the legacy instances to application links, then the
 * workflows' conditions and Perforce post-functions; then copies the legacy settings onto the
 * links. Listeners to link events ignore them from {@link UpgradeStartedEvent} to
 * {@link UpgradeFinishedEvent}, which is published however the upgrade ends.
 */
public class FishEyeUpgradeManagerImpl implements FishEyeUpgradeManager
{
    private static final Log log = LogFactory.getLog(FishEyeUpgradeManagerImpl.class);

    private final EventPublisher eventPublisher;
    private final UalFullMigrator ualFullMigrator;
    private final CrucibleEnabledPropertyFixup crucibleEnabledPropertyFixup;
    private final List<FishEyeUpgradeTask> tasks;

    /**
     * The host's listener, service, database, index, home and Johnson services, its settings and
     * texts, the projects and the Perforce settings were used by the tasks of earlier versions,
     * which are no longer needed: they are not used.
     */
    public FishEyeUpgradeManagerImpl(FishEyeProperties fishEyeProperties, WorkflowManager workflowManager, ListenerManager listenerManager,
            ServiceManager serviceManager, OfBizDelegator ofBizDelegator, ApplicationProperties applicationProperties,
            IssueIndexManager issueIndexManager, PerforceConfigStore perforceConfigStore, ProjectManager projectManager,
            PerforceProperties perforceProperties, JiraHome jiraHome, AttachmentPathManager attachmentPathManager,
            EventPublisher eventPublisher, UalCheckBypass ualCheckBypass, UalUpgrader ualUpgrader, UalFullMigrator ualFullMigrator,
            CrucibleEnabledPropertyFixup crucibleEnabledPropertyFixup, I18nHelper i18nHelper, JohnsonProvider johnsonProvider)
    {
        this.eventPublisher = eventPublisher;
        this.ualFullMigrator = ualFullMigrator;
        this.crucibleEnabledPropertyFixup = crucibleEnabledPropertyFixup;
        this.tasks = Arrays.<FishEyeUpgradeTask>asList(new UalUpgradeTask(ualCheckBypass, ualUpgrader),
                new UpdateConditionsToPlugins2NamespaceTask(workflowManager, fishEyeProperties),
                new PerforceUpdateCreateJobFunctionTask(workflowManager, fishEyeProperties));
    }

    /** A task that fails is logged, and the others still run. */
    public void doUpgrades()
    {
        eventPublisher.publish(new UpgradeStartedEvent());
        try
        {
            for (FishEyeUpgradeTask task : tasks)
            {
                if (task.isNeeded())
                {
                    try
                    {
                        task.doUpgrade();
                    }
                    catch (FishEyeUpgradeException e)
                    {
                        log.error("Upgrade task " + task.getClass().getSimpleName() + " failed: " + e.getMessage(), e);
                    }
                }
            }
            ualFullMigrator.migrate();
            crucibleEnabledPropertyFixup.fixup();
        }
        finally
        {
            eventPublisher.publish(new UpgradeFinishedEvent());
        }
    }
}
