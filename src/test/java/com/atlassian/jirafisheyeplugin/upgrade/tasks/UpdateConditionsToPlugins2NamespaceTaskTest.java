/*
 * Checks the task that rewrites workflow condition class names. setUp builds three mocked
 * workflows, and each holds a chain of one action, one restriction, one conditions group and three
 * conditions whose args map carries a "class.name". Workflows 1 and 2 are non-system and name
 * classes in two different condition packages. Workflow 3 is a system workflow naming an unrelated
 * class. The test expects both packages to be rewritten to the domain.workflow.condition package
 * with the simple class name kept. It also expects the two changed workflows to be saved without
 * audit and the system workflow never to be saved.
 */
package com.atlassian.jirafisheyeplugin.upgrade.tasks;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeProperties;
import com.google.common.collect.Lists;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class UpdateConditionsToPlugins2NamespaceTaskTest
{

    /**
     * Supplies the workflow list and records saveWorkflowWithoutAudit calls for the final checks.
     */
    @Mock
    private WorkflowManager workflowManager;
    /**
     * Left unstubbed, so the task receives Mockito defaults from it.
     */
    @Mock
    private FishEyeProperties properties;

    @Mock
    private JiraWorkflow jiraWorkflow1;
    @Mock
    private JiraWorkflow jiraWorkflow2;
    @Mock
    private JiraWorkflow jiraWorkflow3;

    @Mock
    private ActionDescriptor actionDescriptor1;
    @Mock
    private ActionDescriptor actionDescriptor2;
    @Mock
    private ActionDescriptor actionDescriptor3;

    @Mock
    private RestrictionDescriptor restrictionDescriptor1;
    @Mock
    private RestrictionDescriptor restrictionDescriptor2;
    @Mock
    private RestrictionDescriptor restrictionDescriptor3;

    @Mock
    private ConditionsDescriptor conditionsDescriptor1;
    @Mock
    private ConditionsDescriptor conditionsDescriptor2;
    @Mock
    private ConditionsDescriptor conditionsDescriptor3;

    /**
     * Each suffix gives the workflow number followed by the condition's position in that
     * workflow's conditions list.
     */
    @Mock
    private ConditionDescriptor conditionDescriptor11;
    @Mock
    private ConditionDescriptor conditionDescriptor12;
    @Mock
    private ConditionDescriptor conditionDescriptor13;
    @Mock
    private ConditionDescriptor conditionDescriptor21;
    @Mock
    private ConditionDescriptor conditionDescriptor22;
    @Mock
    private ConditionDescriptor conditionDescriptor23;
    @Mock
    private ConditionDescriptor conditionDescriptor31;
    @Mock
    private ConditionDescriptor conditionDescriptor32;
    @Mock
    private ConditionDescriptor conditionDescriptor33;

    private UpdateConditionsToPlugins2NamespaceTask task;

    @Before
    public void setUp() throws Exception
    {
        MockitoAnnotations.initMocks(this);

        // Returns the workflows in the order 1, 2, 3.
        Mockito.when(workflowManager.getWorkflows()).
                thenReturn(Lists.newArrayList(jiraWorkflow1, jiraWorkflow2, jiraWorkflow3));

        Mockito.when(jiraWorkflow1.isSystemWorkflow()).thenReturn(false);
        Mockito.when(jiraWorkflow2.isSystemWorkflow()).thenReturn(false);
        // Only workflow 3 is a system workflow, which makes it the one that must not be saved.
        Mockito.when(jiraWorkflow3.isSystemWorkflow()).thenReturn(true);

        Mockito.when(jiraWorkflow1.getAllActions()).thenReturn(Lists.newArrayList(actionDescriptor1));
        Mockito.when(actionDescriptor1.getRestriction()).thenReturn(restrictionDescriptor1);
        Mockito.when(restrictionDescriptor1.getConditionsDescriptor()).thenReturn(conditionsDescriptor1);
        Mockito.when(conditionsDescriptor1.getConditions()).thenReturn(Lists.newArrayList(conditionDescriptor11, conditionDescriptor12, conditionDescriptor13));
        // Workflow 1 names classes in com.atlassian.jira.workflow.condition. thenReturn hands back
        // this same map object on every call, so any change the task makes to it is still visible
        // when the assertions call getArgs again.
        Mockito.when(conditionDescriptor11.getArgs()).thenReturn(EasyMap.build("class.name", "com.atlassian.jira.workflow.condition.ReviewsCompleteCondition"));
        Mockito.when(conditionDescriptor12.getArgs()).thenReturn(EasyMap.build("class.name", "com.atlassian.jira.workflow.condition.CodeCommittedCondition"));
        Mockito.when(conditionDescriptor13.getArgs()).thenReturn(EasyMap.build("class.name", "com.atlassian.jira.workflow.condition.UnreviewedCodeCondition"));

        Mockito.when(jiraWorkflow2.getAllActions()).thenReturn(Lists.newArrayList(actionDescriptor2));
        Mockito.when(actionDescriptor2.getRestriction()).thenReturn(restrictionDescriptor2);
        Mockito.when(restrictionDescriptor2.getConditionsDescriptor()).thenReturn(conditionsDescriptor2);
        Mockito.when(conditionsDescriptor2.getConditions()).thenReturn(Lists.newArrayList(conditionDescriptor21, conditionDescriptor22, conditionDescriptor23));
        // Workflow 2 uses com.atlassian.jirafisheyeplugin.workflow.condition. For example, its
        // CodeCommittedCondition is expected to become
        // com.atlassian.jirafisheyeplugin.domain.workflow.condition.CodeCommittedCondition.
        Mockito.when(conditionDescriptor21.getArgs()).thenReturn(EasyMap.build("class.name", "com.atlassian.jirafisheyeplugin.workflow.condition.ReviewsCompleteCondition"));
        Mockito.when(conditionDescriptor22.getArgs()).thenReturn(EasyMap.build("class.name", "com.atlassian.jirafisheyeplugin.workflow.condition.CodeCommittedCondition"));
        Mockito.when(conditionDescriptor23.getArgs()).thenReturn(EasyMap.build("class.name", "com.atlassian.jirafisheyeplugin.workflow.condition.UnreviewedCodeCondition"));

        Mockito.when(jiraWorkflow3.getAllActions()).thenReturn(Lists.newArrayList(actionDescriptor3));
        Mockito.when(actionDescriptor3.getRestriction()).thenReturn(restrictionDescriptor3);
        Mockito.when(restrictionDescriptor3.getConditionsDescriptor()).thenReturn(conditionsDescriptor3);
        Mockito.when(conditionsDescriptor3.getConditions()).thenReturn(Lists.newArrayList(conditionDescriptor31, conditionDescriptor32, conditionDescriptor33));
        // The class name matches neither package that gets rewritten, so the later checks expect
        // it unchanged.
        Mockito.when(conditionDescriptor31.getArgs()).thenReturn(EasyMap.build("class.name", "some.class.that.we.dont.care.about"));
        Mockito.when(conditionDescriptor32.getArgs()).thenReturn(EasyMap.build("class.name", "some.class.that.we.dont.care.about"));
        Mockito.when(conditionDescriptor33.getArgs()).thenReturn(EasyMap.build("class.name", "some.class.that.we.dont.care.about"));

        // Constructed only after all stubbing is in place.
        task = new UpdateConditionsToPlugins2NamespaceTask(workflowManager,properties);
    }

    @Test
    public void testWorkflowConditionUpgrade() throws Exception
    {

        // The conditions of the non-system workflows should have been upgraded
        task.doUpgrade();

        // getWorkflows must be called exactly once during the upgrade.
        Mockito.verify(workflowManager).getWorkflows();

        // These counts run before the assertions below, so they count only the task's calls:
        // exactly two per condition. The assertEquals lines call getArgs again, so moving them
        // above these checks would break the counts.
        Mockito.verify(conditionDescriptor11, Mockito.times(2)).getArgs();
        Mockito.verify(conditionDescriptor12, Mockito.times(2)).getArgs();
        Mockito.verify(conditionDescriptor13, Mockito.times(2)).getArgs();
        Mockito.verify(conditionDescriptor21, Mockito.times(2)).getArgs();
        Mockito.verify(conditionDescriptor22, Mockito.times(2)).getArgs();
        Mockito.verify(conditionDescriptor23, Mockito.times(2)).getArgs();
        
        // Each of the six rewritten names keeps its simple class name and moves into the
        // domain.workflow.condition package.
        Assert.assertEquals(conditionDescriptor11.getArgs().get("class.name"), "com.atlassian.jirafisheyeplugin.domain.workflow.condition.ReviewsCompleteCondition");
        Assert.assertEquals(conditionDescriptor12.getArgs().get("class.name"), "com.atlassian.jirafisheyeplugin.domain.workflow.condition.CodeCommittedCondition");
        Assert.assertEquals(conditionDescriptor13.getArgs().get("class.name"), "com.atlassian.jirafisheyeplugin.domain.workflow.condition.UnreviewedCodeCondition");
        Assert.assertEquals(conditionDescriptor21.getArgs().get("class.name"), "com.atlassian.jirafisheyeplugin.domain.workflow.condition.ReviewsCompleteCondition");
        Assert.assertEquals(conditionDescriptor22.getArgs().get("class.name"), "com.atlassian.jirafisheyeplugin.domain.workflow.condition.CodeCommittedCondition");
        Assert.assertEquals(conditionDescriptor23.getArgs().get("class.name"), "com.atlassian.jirafisheyeplugin.domain.workflow.condition.UnreviewedCodeCondition");
        Assert.assertEquals(conditionDescriptor31.getArgs().get("class.name"), "some.class.that.we.dont.care.about"); // make sure it didn't get modified
        Assert.assertEquals(conditionDescriptor32.getArgs().get("class.name"), "some.class.that.we.dont.care.about"); // make sure it didn't get modified
        Assert.assertEquals(conditionDescriptor33.getArgs().get("class.name"), "some.class.that.we.dont.care.about"); // make sure it didn't get modified

        // Each changed workflow must be saved exactly once, through the non-audited save.
        Mockito.verify(workflowManager).saveWorkflowWithoutAudit(jiraWorkflow1);
        Mockito.verify(workflowManager).saveWorkflowWithoutAudit(jiraWorkflow2);
        // Workflow 3's class names match neither rewritten package, so the unchanged values alone
        // do not show it was skipped. This never-save check is what ties skipping it to
        // isSystemWorkflow.
        Mockito.verify(workflowManager, Mockito.never()).saveWorkflowWithoutAudit(jiraWorkflow3);

    }
}
