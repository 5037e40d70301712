/*
 * Tests the workflow upgrade task that replaces old Create Job post-functions, driving it through
 * jMock proxies for the workflow manager, the workflows and the FishEye properties, and through
 * hand-built action, result and function descriptor mocks. Each test wires workflows to actions,
 * each action to one unconditional result, and each result to post-functions whose "class.name"
 * argument is an old, new or unrelated class, then runs doUpgrade. Assertions check which getters
 * were read, what each post-function list holds and in which order, and, via ClassUnderTest, every
 * logged message. Non-system workflows with a match are expected to be edited and saved, while
 * system workflows only produce an error message.
 */
package com.atlassian.jirafisheyeplugin.upgrade.tasks.perforce;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.upgrade.FishEyeUpgradeException;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeProperties;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.MockActionDescriptor;
import com.opensymphony.workflow.loader.MockFunctionDescriptor;
import com.opensymphony.workflow.loader.MockResultDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import org.jmock.Mock;

/**
 * Every test follows the same three steps: declare the mock calls the task may make and wire the
 * descriptor graph, run doUpgrade on a fresh task, then assert on the descriptors' call flags and
 * post-function lists. Flags such as isGetArgs_called come from the mock descriptors and record
 * whether the task read that getter, which is how the tests prove the traversal reached a given
 * node.
 */
public class TestPerforceUpdateCreateJobFunctionTask extends AbstractFishEyePluginTest
{
    /**
     * Class name of the pre-upgrade post-function. Any post-function whose "class.name" argument
     * equals it is expected to be removed and replaced in a non-system workflow, or reported
     * through logError in a system workflow.
     */
    private static final String OLD_CLASSNAME = "com.atlassian.jira.plugin.ext.perforce.workflow.CreateJobFunction";
    /**
     * Unrelated post-function class names. Descriptors carrying them must survive the upgrade
     * untouched and keep their relative order, as the three position tests check by iterating the
     * result lists.
     */
    private static final String OTHER_POST_FUNCTION_0 = "com.atlassian.jira.workflow.function.event.FireIssueEventFunction";
    private static final String OTHER_POST_FUNCTION_1 = "com.atlassian.jira.workflow.function.issue.IssueReindexFunction";
    private static final String OTHER_POST_FUNCTION_2 = "com.atlassian.jira.workflow.function.issue.UpdateIssueFieldFunction";

    /**
     * Names the workflow mocks return from getName. Each is expected as the argument of one
     * getDraftWorkflow call, which every test stubs to return null, so no draft workflow is
     * processed in this suite.
     */
    private static final String WORKFLOW_0 = "workflow0";
    private static final String WORKFLOW_1 = "workflow1";
    private static final String WORKFLOW_2 = "workflow2";

    /**
     * Property key the task sets through setBoolean. Every test declares one expected setBoolean
     * call with this key and true, including runs where no post-function changes.
     */
    private final String UPGRADE_APPLIED = "Perforce Update Applied";

    /**
     * Each jMock handle carries the expected calls and their return values, while the matching
     * proxy field is the object actually handed to the task.
     */
    Mock mockFishEyeProperties;
    FishEyeProperties fishEyeProperties;
    Mock mockWorkflowManager;
    WorkflowManager workflowManager;
    Mock mockJiraWorkflow0;
    JiraWorkflow jiraWorkflow0;
    Mock mockJiraWorkflow1;
    JiraWorkflow jiraWorkflow1;
    Mock mockJiraWorkflow2;
    JiraWorkflow jiraWorkflow2;
    /**
     * Hand-written descriptor mocks. Only the unconditional result of each action is set, and each
     * result gets a post-function list chosen per test, so the traversal path under test is
     * action, then unconditional result, then post-functions, then their arguments.
     */
    MockActionDescriptor actionDescriptor0;
    MockActionDescriptor actionDescriptor1;
    MockActionDescriptor actionDescriptor2;
    MockActionDescriptor actionDescriptor3;
    MockResultDescriptor resultDescriptor0;
    MockResultDescriptor resultDescriptor1;
    MockResultDescriptor resultDescriptor2;
    MockResultDescriptor resultDescriptor3;
    MockFunctionDescriptor functionDescriptor0;
    MockFunctionDescriptor functionDescriptor1;
    MockFunctionDescriptor functionDescriptor2;
    MockFunctionDescriptor functionDescriptor3;
    /**
     * Single instance handed out by ClassUnderTest.makeDescriptor, so tests can find the inserted
     * post-function by identity through contains and iteration. When several transitions are
     * upgraded in one run they all receive this same object.
     */
    final FunctionDescriptor newDescriptor = new MockFunctionDescriptor();
    
    @Override
    public void setUp()
    {
        mockFishEyeProperties = new Mock(FishEyeProperties.class);
        fishEyeProperties = (FishEyeProperties) mockFishEyeProperties.proxy();
        mockWorkflowManager = new Mock(WorkflowManager.class);
        workflowManager = (WorkflowManager) mockWorkflowManager.proxy();
        mockJiraWorkflow0 = new Mock(JiraWorkflow.class);
        jiraWorkflow0 = (JiraWorkflow) mockJiraWorkflow0.proxy();
        mockJiraWorkflow1 = new Mock(JiraWorkflow.class);
        jiraWorkflow1 = (JiraWorkflow) mockJiraWorkflow1.proxy();
        mockJiraWorkflow2 = new Mock(JiraWorkflow.class);
        jiraWorkflow2 = (JiraWorkflow) mockJiraWorkflow2.proxy();
        actionDescriptor0 = new MockActionDescriptor();
        actionDescriptor1 = new MockActionDescriptor();
        actionDescriptor2 = new MockActionDescriptor();
        actionDescriptor3 = new MockActionDescriptor();
        resultDescriptor0 = new MockResultDescriptor();
        resultDescriptor1 = new MockResultDescriptor();
        resultDescriptor2 = new MockResultDescriptor();
        resultDescriptor3 = new MockResultDescriptor();
        functionDescriptor0 = new MockFunctionDescriptor();
        functionDescriptor1 = new MockFunctionDescriptor();
        functionDescriptor2 = new MockFunctionDescriptor();
        functionDescriptor3 = new MockFunctionDescriptor();
    }

    /**
     * A system workflow with no old post-function: the task must still read every transition's
     * result and every post-function's arguments, and since no saveWorkflowWithoutAudit call is
     * declared, the workflow is expected not to be saved.
     */
    public void testSingleSystemWorkflowNoP4Function() throws FishEyeUpgradeException
    {
        // The task records that the upgrade ran by setting this flag to true, even though nothing
        // in this workflow is changed.
        mockFishEyeProperties.expects(once()).method("setBoolean").with(eq(UPGRADE_APPLIED), eq(true)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getWorkflows").withNoArguments().will(returnValue(EasyList.build(jiraWorkflow0)));
        // A null draft means only the live workflow returned by getWorkflows is inspected.
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_0)).will(returnValue(null));
        mockJiraWorkflow0.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_0));
        mockJiraWorkflow0.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor0, actionDescriptor1)));
        // With isSystemWorkflow returning true, no saveWorkflowWithoutAudit expectation is
        // declared for this workflow.
        mockJiraWorkflow0.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(true));

        actionDescriptor0.setUnconditionalResult(resultDescriptor0);
        actionDescriptor1.setUnconditionalResult(resultDescriptor1);
        resultDescriptor0.setPostFunctions(EasyList.build(functionDescriptor0, functionDescriptor1));
        resultDescriptor1.setPostFunctions(EasyList.build(functionDescriptor2, functionDescriptor3));

        // None of these four names equals OLD_CLASSNAME, so no descriptor is removed and no
        // replacement is inserted; functionDescriptor3 repeats a name used in the other transition
        // without effect.
        functionDescriptor0.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_0));
        functionDescriptor1.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_1));
        functionDescriptor2.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_2));
        functionDescriptor3.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_0));


        PerforceUpdateCreateJobFunctionTask task = new PerforceUpdateCreateJobFunctionTask(workflowManager, fishEyeProperties);

        task.doUpgrade();

        // These flags show the task walked the full path from action to unconditional result to
        // post-functions to arguments for both transitions, instead of stopping at the first
        // non-match.
        assertTrue(actionDescriptor0.isGetUnconditionalResult_called());
        assertTrue(actionDescriptor1.isGetUnconditionalResult_called());
        assertTrue(resultDescriptor0.isGetPostFunctions_called());
        assertTrue(resultDescriptor1.isGetPostFunctions_called());
        assertTrue(functionDescriptor0.isGetArgs_called());
        assertTrue(functionDescriptor1.isGetArgs_called());
        assertTrue(functionDescriptor2.isGetArgs_called());
        assertTrue(functionDescriptor3.isGetArgs_called());

    }

    /**
     * A system workflow holding an old post-function: instead of changing it, the task must log an
     * error naming the workflow and the transition and telling the user how to edit the class.name
     * argument by hand.
     */
    public void testSingleSystemWorkflowWithP4Function() throws FishEyeUpgradeException
    {
        mockFishEyeProperties.expects(once()).method("setBoolean").with(eq(UPGRADE_APPLIED), eq(true)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getWorkflows").withNoArguments().will(returnValue(EasyList.build(jiraWorkflow0)));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_0)).will(returnValue(null));

        mockJiraWorkflow0.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_0));
        mockJiraWorkflow0.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor0, actionDescriptor1)));
        mockJiraWorkflow0.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(true));
        // Second getName stub supplies the name quoted in the error message, which differs from
        // the WORKFLOW_0 value used for the draft lookup.
        mockJiraWorkflow0.expects(once()).method("getName").withNoArguments().will(returnValue("My Workflow"));

        actionDescriptor0.setUnconditionalResult(resultDescriptor0);
        // Only the matching transition gets a name, since the error message quotes it and the task
        // reads names only where there is something to report.
        actionDescriptor0.setName("My Transition");
        actionDescriptor1.setUnconditionalResult(resultDescriptor1);
        resultDescriptor0.setPostFunctions(EasyList.build(functionDescriptor0, functionDescriptor1));
        resultDescriptor1.setPostFunctions(EasyList.build(functionDescriptor2, functionDescriptor3));

        functionDescriptor0.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_0));
        // The only match sits in the first transition at the second position of its list.
        functionDescriptor1.setArgs(EasyMap.build("class.name", OLD_CLASSNAME));
        functionDescriptor2.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_2));
        functionDescriptor3.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_0));


        // Anonymous subclass checks the text of any logged error. Because it only compares text
        // and does not count calls, the assertion on actionDescriptor0.isGetName_called is what
        // shows the match was actually reached.
        PerforceUpdateCreateJobFunctionTask task = new PerforceUpdateCreateJobFunctionTask(workflowManager, fishEyeProperties)
        {
            protected void logError(String message)
            {
                // Expected text embeds both OLD_CLASSNAME and the task's NEW_CLASSNAME, so
                // changing either constant changes the message this test requires.
                assertEquals("Detected reference to Create Job Post-Function in filesystem-configured workflow 'My Workflow' for " +
                        "transition 'My Transition'. Please manually upgrade the configuration for this workflow by " +
                        "updating the post-function <arg name=\"class.name\" /> elements containing '" + OLD_CLASSNAME + "' to the " +
                        "new namespace: '" + PerforceUpdateCreateJobFunctionTask.NEW_CLASSNAME + "'.",
                        message);
            }
        };

        task.doUpgrade();

        assertTrue(actionDescriptor0.isGetUnconditionalResult_called());
        // The transition name is read only for the transition that holds the match, which is
        // actionDescriptor0 here.
        assertTrue(actionDescriptor0.isGetName_called());
        assertTrue(actionDescriptor1.isGetUnconditionalResult_called());
        assertTrue(resultDescriptor0.isGetPostFunctions_called());
        assertTrue(resultDescriptor1.isGetPostFunctions_called());
        assertTrue(functionDescriptor0.isGetArgs_called());
        assertTrue(functionDescriptor1.isGetArgs_called());
        assertTrue(functionDescriptor2.isGetArgs_called());
        assertTrue(functionDescriptor3.isGetArgs_called());

    }

    /**
     * Transitions whose results carry empty post-function lists: the task must read the lists and
     * find nothing to inspect, so no getArgs flags are checked and no save is declared.
     */
    public void testSingleSystemWorkflowWithNoPostFunctions() throws FishEyeUpgradeException
    {
        mockFishEyeProperties.expects(once()).method("setBoolean").with(eq(UPGRADE_APPLIED), eq(true)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getWorkflows").withNoArguments().will(returnValue(EasyList.build(jiraWorkflow0)));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_0)).will(returnValue(null));
        mockJiraWorkflow0.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_0));
        mockJiraWorkflow0.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor0, actionDescriptor1)));
        mockJiraWorkflow0.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(true));

        actionDescriptor0.setUnconditionalResult(resultDescriptor0);
        actionDescriptor1.setUnconditionalResult(resultDescriptor1);
        // Fresh mutable empty lists; nothing is added to them because there is no match.
        resultDescriptor0.setPostFunctions(new ArrayList());
        resultDescriptor1.setPostFunctions(new ArrayList());

        PerforceUpdateCreateJobFunctionTask task = new PerforceUpdateCreateJobFunctionTask(workflowManager, fishEyeProperties);

        task.doUpgrade();

        assertTrue(actionDescriptor0.isGetUnconditionalResult_called());
        assertTrue(actionDescriptor1.isGetUnconditionalResult_called());
        assertTrue(resultDescriptor0.isGetPostFunctions_called());
        assertTrue(resultDescriptor1.isGetPostFunctions_called());

    }

    /**
     * Non-system workflow with one old post-function in the second transition: it is replaced at
     * the same index, the workflow is saved, and two info messages report the removal and then the
     * addition.
     */
    public void testSingleNonSystemWorkflowWithP4Function() throws FishEyeUpgradeException
    {
        mockFishEyeProperties.expects(once()).method("setBoolean").with(eq(UPGRADE_APPLIED), eq(true)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getWorkflows").withNoArguments().will(returnValue(EasyList.build(jiraWorkflow0)));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_0)).will(returnValue(null));
        mockJiraWorkflow0.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_0));
        mockJiraWorkflow0.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor0, actionDescriptor1)));
        mockJiraWorkflow0.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(false));
        // Declared only for non-system workflows that contain at least one match; the task is
        // expected to save the same workflow object whose descriptors it edited.
        mockWorkflowManager.expects(once()).method("saveWorkflowWithoutAudit").with(eq(jiraWorkflow0));

        actionDescriptor0.setUnconditionalResult(resultDescriptor0);
        actionDescriptor1.setUnconditionalResult(resultDescriptor1);
        actionDescriptor1.setName("My Transition");
        resultDescriptor0.setPostFunctions(EasyList.build(functionDescriptor0, functionDescriptor1));
        resultDescriptor1.setPostFunctions(EasyList.build(functionDescriptor2, functionDescriptor3));

        functionDescriptor0.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_0));
        functionDescriptor1.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_1));
        functionDescriptor2.setArgs(EasyMap.build("class.name", OLD_CLASSNAME));
        functionDescriptor3.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_2));

        // Messages must arrive in exactly this order, removal before addition, each quoting the
        // transition name.
        List infoMsgs = EasyList.build("Removing old Create Job post-function from workflow transition 'My Transition'",
                                       "Adding new Create Job post-function to workflow transition 'My Transition'");
        // ClassUnderTest turns logging into ordered checks against infoMsgs and supplies
        // newDescriptor as the replacement post-function.
        ClassUnderTest task = new ClassUnderTest(workflowManager, infoMsgs);

        task.doUpgrade();

        assertTrue(actionDescriptor0.isGetUnconditionalResult_called());
        assertTrue(actionDescriptor1.isGetUnconditionalResult_called());
        assertTrue(actionDescriptor1.isGetName_called());
        assertTrue(resultDescriptor0.isGetPostFunctions_called());
        assertTrue(resultDescriptor1.isGetPostFunctions_called());
        assertTrue(functionDescriptor0.isGetArgs_called());
        assertTrue(functionDescriptor1.isGetArgs_called());
        assertTrue(functionDescriptor2.isGetArgs_called());
        assertTrue(functionDescriptor3.isGetArgs_called());
        // Worked result for the second transition: [functionDescriptor2 (old),
        // functionDescriptor3] becomes [newDescriptor, functionDescriptor3], size 2, while
        // resultDescriptor0 keeps its two unrelated functions.
        assertTrue(resultDescriptor1.getPostFunctions().contains(newDescriptor));
        assertFalse(resultDescriptor1.getPostFunctions().contains(functionDescriptor2));
        assertEquals(2, resultDescriptor0.getPostFunctions().size());
        assertEquals(2, resultDescriptor1.getPostFunctions().size());
        task.assertAllInfoMessagesLogged();
    }

    /**
     * Three old post-functions in one transition are merged: one removal message each, one warning
     * for the transition, and a single addition at the end.
     */
    public void testSingleNonSystemWorkflowWithMultipleP4FunctionsInSingleTransition() throws FishEyeUpgradeException
    {
        mockFishEyeProperties.expects(once()).method("setBoolean").with(eq(UPGRADE_APPLIED), eq(true)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getWorkflows").withNoArguments().will(returnValue(EasyList.build(jiraWorkflow0)));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_0)).will(returnValue(null));
        mockJiraWorkflow0.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_0));
        mockJiraWorkflow0.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor0, actionDescriptor1)));
        mockJiraWorkflow0.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(false));
        mockWorkflowManager.expects(once()).method("saveWorkflowWithoutAudit").with(eq(jiraWorkflow0));

        actionDescriptor0.setUnconditionalResult(resultDescriptor0);
        // Name quoted in all three removal messages, the warning and the addition message.
        actionDescriptor0.setName("Multiball");
        actionDescriptor1.setUnconditionalResult(resultDescriptor1);
        resultDescriptor0.setPostFunctions(EasyList.build(functionDescriptor0, functionDescriptor1, functionDescriptor2, functionDescriptor3));
        // Collections.EMPTY_LIST is immutable, so any attempt by the task to add to or remove from
        // this result's list would throw UnsupportedOperationException; its size stays 0.
        resultDescriptor1.setPostFunctions(Collections.EMPTY_LIST);

        functionDescriptor0.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_0));
        functionDescriptor1.setArgs(EasyMap.build("class.name", OLD_CLASSNAME));
        functionDescriptor2.setArgs(EasyMap.build("class.name", OLD_CLASSNAME));
        functionDescriptor3.setArgs(EasyMap.build("class.name", OLD_CLASSNAME));

        List infoMsgs = EasyList.build("Removing old Create Job post-function from workflow transition 'Multiball'",
                                       "Removing old Create Job post-function from workflow transition 'Multiball'",
                                       "Removing old Create Job post-function from workflow transition 'Multiball'",
                                       "Adding new Create Job post-function to workflow transition 'Multiball'");
        // Only one warning per transition, however many duplicates it holds: three old functions
        // still yield a single message.
        List warnMsgs = EasyList.build("More than one old Create Job post-function was defined for workflow transition 'Multiball' - they will be merged into ONE post-function under the new namespace.");
        ClassUnderTest task = new ClassUnderTest(workflowManager, infoMsgs, warnMsgs);

        task.doUpgrade();

        assertTrue(actionDescriptor0.isGetUnconditionalResult_called());
        assertTrue(actionDescriptor0.isGetName_called());
        assertTrue(actionDescriptor1.isGetUnconditionalResult_called());
        assertTrue(resultDescriptor0.isGetPostFunctions_called());
        assertTrue(resultDescriptor1.isGetPostFunctions_called());
        assertTrue(functionDescriptor0.isGetArgs_called());
        assertTrue(functionDescriptor1.isGetArgs_called());
        assertTrue(functionDescriptor2.isGetArgs_called());
        assertTrue(functionDescriptor3.isGetArgs_called());
        // Worked result: [functionDescriptor0, old, old, old] becomes [functionDescriptor0,
        // newDescriptor], size 2.
        assertTrue(resultDescriptor0.getPostFunctions().contains(newDescriptor));
        assertFalse(resultDescriptor0.getPostFunctions().contains(functionDescriptor2));
        assertEquals(2, resultDescriptor0.getPostFunctions().size());
        assertEquals(0, resultDescriptor1.getPostFunctions().size());
        task.assertAllInfoMessagesLogged();
        task.assertAllWarnMessagesLogged();
    }

    /**
     * Matches spread over transitions are handled per transition: Red gets one replacement with no
     * warning, Green is left alone, and Blue's two matches are merged into one with a warning.
     */
    public void testSingleNonSystemWorkflowWithMultipleP4FunctionsInDifferentTransitions() throws FishEyeUpgradeException
    {
        mockFishEyeProperties.expects(once()).method("setBoolean").with(eq(UPGRADE_APPLIED), eq(true)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getWorkflows").withNoArguments().will(returnValue(EasyList.build(jiraWorkflow0)));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_0)).will(returnValue(null));
        mockJiraWorkflow0.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_0));
        mockJiraWorkflow0.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor0, actionDescriptor1, actionDescriptor2)));
        mockJiraWorkflow0.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(false));
        mockWorkflowManager.expects(once()).method("saveWorkflowWithoutAudit").with(eq(jiraWorkflow0));

        actionDescriptor0.setUnconditionalResult(resultDescriptor0);
        actionDescriptor0.setName("Red");
        actionDescriptor1.setUnconditionalResult(resultDescriptor1);
        actionDescriptor1.setName("Green");
        actionDescriptor2.setUnconditionalResult(resultDescriptor2);
        actionDescriptor2.setName("Blue");
        resultDescriptor0.setPostFunctions(EasyList.build(functionDescriptor0));
        resultDescriptor1.setPostFunctions(EasyList.build(functionDescriptor1));
        resultDescriptor2.setPostFunctions(EasyList.build(functionDescriptor2, functionDescriptor3));

        functionDescriptor0.setArgs(EasyMap.build("class.name", OLD_CLASSNAME));
        functionDescriptor1.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_0));
        functionDescriptor2.setArgs(EasyMap.build("class.name", OLD_CLASSNAME));
        functionDescriptor3.setArgs(EasyMap.build("class.name", OLD_CLASSNAME));

        // Info order follows the action order returned by getAllActions, so Red's two messages
        // come before Blue's three.
        List infoMsgs = EasyList.build("Removing old Create Job post-function from workflow transition 'Red'",
                                       "Adding new Create Job post-function to workflow transition 'Red'",
                                       "Removing old Create Job post-function from workflow transition 'Blue'",
                                       "Removing old Create Job post-function from workflow transition 'Blue'",
                                       "Adding new Create Job post-function to workflow transition 'Blue'");
        List warnMsgs = EasyList.build("More than one old Create Job post-function was defined for workflow transition 'Blue' - they will be merged into ONE post-function under the new namespace.");
        ClassUnderTest task = new ClassUnderTest(workflowManager, infoMsgs, warnMsgs);

        task.doUpgrade();

        assertTrue(actionDescriptor0.isGetUnconditionalResult_called());
        assertTrue(actionDescriptor0.isGetName_called());
        assertTrue(actionDescriptor1.isGetUnconditionalResult_called());
        // Green has no match, so its name is never read; names are fetched only when a message
        // must be logged.
        assertFalse(actionDescriptor1.isGetName_called());
        assertTrue(actionDescriptor2.isGetUnconditionalResult_called());
        assertTrue(actionDescriptor2.isGetName_called());
        assertTrue(resultDescriptor0.isGetPostFunctions_called());
        assertTrue(resultDescriptor1.isGetPostFunctions_called());
        assertTrue(resultDescriptor2.isGetPostFunctions_called());
        assertTrue(functionDescriptor0.isGetArgs_called());
        assertTrue(functionDescriptor1.isGetArgs_called());
        assertTrue(functionDescriptor2.isGetArgs_called());
        assertTrue(functionDescriptor3.isGetArgs_called());
        assertTrue(resultDescriptor0.getPostFunctions().contains(newDescriptor));
        assertTrue(resultDescriptor1.getPostFunctions().contains(functionDescriptor1));
        // Red and Blue both hold the same newDescriptor instance, since makeDescriptor returns one
        // shared object.
        assertTrue(resultDescriptor2.getPostFunctions().contains(newDescriptor));
        assertEquals(1, resultDescriptor0.getPostFunctions().size());
        assertEquals(1, resultDescriptor1.getPostFunctions().size());
        // Worked result for Blue: [old, old] becomes [newDescriptor], size 1; Red's single entry
        // is likewise swapped one for one.
        assertEquals(1, resultDescriptor2.getPostFunctions().size());
        task.assertAllInfoMessagesLogged();
        task.assertAllWarnMessagesLogged();
    }

    /**
     * Three workflows in one run: a system workflow without matches, a non-system workflow without
     * matches, and a non-system workflow with one match; only the last is expected to be saved.
     */
    public void testMultipleWorkflowsMixedBag0() throws FishEyeUpgradeException
    {
        mockFishEyeProperties.expects(once()).method("setBoolean").with(eq(UPGRADE_APPLIED), eq(true)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getWorkflows").withNoArguments().
                will(returnValue(EasyList.build(jiraWorkflow0, jiraWorkflow1, jiraWorkflow2)));
        // One draft lookup per workflow, each keyed by that workflow's own name.
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_0)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_1)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_2)).will(returnValue(null));

        mockJiraWorkflow0.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_0));
        mockJiraWorkflow0.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor0)));
        mockJiraWorkflow0.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(true));
        actionDescriptor0.setUnconditionalResult(resultDescriptor0);
        resultDescriptor0.setPostFunctions(EasyList.build(functionDescriptor0, functionDescriptor3));

        functionDescriptor0.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_2));
        functionDescriptor3.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_1));

        mockJiraWorkflow1.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_1));
        mockJiraWorkflow1.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor1)));
        // Non-system but without a match, so no saveWorkflowWithoutAudit expectation is declared
        // for jiraWorkflow1.
        mockJiraWorkflow1.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(false));
        actionDescriptor1.setUnconditionalResult(resultDescriptor1);
        resultDescriptor1.setPostFunctions(EasyList.build(functionDescriptor1));

        functionDescriptor1.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_1));

        mockJiraWorkflow2.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_2));
        mockJiraWorkflow2.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor2)));
        mockJiraWorkflow2.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(false));
        // The single save expected in this test, for the only workflow whose post-functions
        // change.
        mockWorkflowManager.expects(once()).method("saveWorkflowWithoutAudit").with(eq(jiraWorkflow2));

        actionDescriptor2.setUnconditionalResult(resultDescriptor2);
        actionDescriptor2.setName("My Transition w/ P4");
        resultDescriptor2.setPostFunctions(EasyList.build(functionDescriptor2));

        functionDescriptor2.setArgs(EasyMap.build("class.name", OLD_CLASSNAME));

        List infoMsgs = EasyList.build("Removing old Create Job post-function from workflow transition 'My Transition w/ P4'",
                                       "Adding new Create Job post-function to workflow transition 'My Transition w/ P4'");
        ClassUnderTest task = new ClassUnderTest(workflowManager, infoMsgs);

        task.doUpgrade();

        assertTrue(actionDescriptor0.isGetUnconditionalResult_called());
        assertTrue(actionDescriptor1.isGetUnconditionalResult_called());
        assertTrue(actionDescriptor2.isGetUnconditionalResult_called());
        assertTrue(actionDescriptor2.isGetName_called());
        assertTrue(resultDescriptor0.isGetPostFunctions_called());
        assertTrue(resultDescriptor1.isGetPostFunctions_called());
        assertTrue(resultDescriptor2.isGetPostFunctions_called());
        assertTrue(functionDescriptor0.isGetArgs_called());
        assertTrue(functionDescriptor1.isGetArgs_called());
        assertTrue(functionDescriptor2.isGetArgs_called());
        assertTrue(functionDescriptor3.isGetArgs_called());
        // Workflows without matches keep their post-function lists exactly as built, members and
        // sizes alike.
        assertTrue(resultDescriptor0.getPostFunctions().contains(functionDescriptor0));
        assertTrue(resultDescriptor0.getPostFunctions().contains(functionDescriptor3));
        assertEquals(2, resultDescriptor0.getPostFunctions().size());
        assertTrue(resultDescriptor1.getPostFunctions().contains(functionDescriptor1));
        assertEquals(1, resultDescriptor1.getPostFunctions().size());
        assertTrue(resultDescriptor2.getPostFunctions().contains(newDescriptor));
        assertEquals(1, resultDescriptor2.getPostFunctions().size());
        task.assertAllInfoMessagesLogged();
    }

    /**
     * Mixes a system workflow with a match, which yields an error and no change, and a non-system
     * workflow with one match in each of two transitions, which yields two independent
     * replacements and no warning.
     */
    public void testMultipleWorkflowsMixedBag1() throws FishEyeUpgradeException
    {
        mockFishEyeProperties.expects(once()).method("setBoolean").with(eq(UPGRADE_APPLIED), eq(true)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getWorkflows").withNoArguments().
                will(returnValue(EasyList.build(jiraWorkflow0, jiraWorkflow1, jiraWorkflow2)));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_0)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_1)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_2)).will(returnValue(null));

        mockJiraWorkflow0.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_0));
        mockJiraWorkflow0.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor0)));
        mockJiraWorkflow0.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(true));
        actionDescriptor0.setUnconditionalResult(resultDescriptor0);
        resultDescriptor0.setPostFunctions(EasyList.build(functionDescriptor0));

        functionDescriptor0.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_0));

        mockJiraWorkflow1.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_1));
        mockJiraWorkflow1.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor1)));
        mockJiraWorkflow1.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(true));
        // Second name stub, quoted in the error text for this system workflow.
        mockJiraWorkflow1.expects(once()).method("getName").withNoArguments().will(returnValue("marvin"));
        actionDescriptor1.setUnconditionalResult(resultDescriptor1);
        // The transition name appears quoted in the expected error message.
        actionDescriptor1.setName("42");
        resultDescriptor1.setPostFunctions(EasyList.build(functionDescriptor1));

        functionDescriptor1.setArgs(EasyMap.build("class.name", OLD_CLASSNAME));

        mockJiraWorkflow2.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_2));
        mockJiraWorkflow2.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor2, actionDescriptor3)));
        mockJiraWorkflow2.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(false));
        mockWorkflowManager.expects(once()).method("saveWorkflowWithoutAudit").with(eq(jiraWorkflow2));

        actionDescriptor2.setUnconditionalResult(resultDescriptor2);
        actionDescriptor2.setName("Apache");
        actionDescriptor3.setUnconditionalResult(resultDescriptor3);
        actionDescriptor3.setName("Huey");
        resultDescriptor2.setPostFunctions(EasyList.build(functionDescriptor2));
        resultDescriptor3.setPostFunctions(EasyList.build(functionDescriptor3));

        functionDescriptor2.setArgs(EasyMap.build("class.name", OLD_CLASSNAME));
        // One match in each of two transitions counts separately, so no merge warning is expected
        // for either.
        functionDescriptor3.setArgs(EasyMap.build("class.name", OLD_CLASSNAME));

        List infoMsgs = EasyList.build("Removing old Create Job post-function from workflow transition 'Apache'",
                                       "Adding new Create Job post-function to workflow transition 'Apache'",
                                       "Removing old Create Job post-function from workflow transition 'Huey'",
                                       "Adding new Create Job post-function to workflow transition 'Huey'");

        List errorMsgs = EasyList.build("Detected reference to Create Job Post-Function in filesystem-configured workflow 'marvin' for transition '42'. Please " +
                "manually upgrade the configuration for this workflow by updating the post-function <arg name=\"class.name\" /> " +
                "elements containing '" + OLD_CLASSNAME + "' to the " +
                "new namespace: '" + PerforceUpdateCreateJobFunctionTask.NEW_CLASSNAME + "'.");
        // Empty warn list: any logWarn call would call get(0) on an empty list and throw
        // IndexOutOfBoundsException, failing the test.
        ClassUnderTest task = new ClassUnderTest(workflowManager, infoMsgs, Collections.EMPTY_LIST, errorMsgs);

        task.doUpgrade();

        assertTrue(actionDescriptor0.isGetUnconditionalResult_called());
        assertTrue(actionDescriptor1.isGetUnconditionalResult_called());
        assertTrue(actionDescriptor2.isGetUnconditionalResult_called());
        assertTrue(actionDescriptor3.isGetUnconditionalResult_called());
        // actionDescriptor0 belongs to a system workflow without a match, so its name is never
        // read.
        assertFalse(actionDescriptor0.isGetName_called());
        assertTrue(actionDescriptor1.isGetName_called());
        assertTrue(actionDescriptor2.isGetName_called());
        assertTrue(actionDescriptor3.isGetName_called());
        assertTrue(resultDescriptor0.isGetPostFunctions_called());
        assertTrue(resultDescriptor1.isGetPostFunctions_called());
        assertTrue(resultDescriptor2.isGetPostFunctions_called());
        assertTrue(functionDescriptor0.isGetArgs_called());
        assertTrue(functionDescriptor1.isGetArgs_called());
        assertTrue(functionDescriptor2.isGetArgs_called());
        assertTrue(functionDescriptor3.isGetArgs_called());
        assertTrue(resultDescriptor0.getPostFunctions().contains(functionDescriptor0));
        assertEquals(1, resultDescriptor0.getPostFunctions().size());
        // The system workflow's old post-function stays in place, because the task only reports
        // it.
        assertTrue(resultDescriptor1.getPostFunctions().contains(functionDescriptor1));
        assertEquals(1, resultDescriptor1.getPostFunctions().size());
        assertTrue(resultDescriptor2.getPostFunctions().contains(newDescriptor));
        assertEquals(1, resultDescriptor2.getPostFunctions().size());
        assertTrue(resultDescriptor3.getPostFunctions().contains(newDescriptor));
        assertEquals(1, resultDescriptor3.getPostFunctions().size());
        task.assertAllInfoMessagesLogged();
        task.assertAllErrorMessagesLogged();
    }

    /**
     * Re-running over partly upgraded data: a post-function already under NEW_CLASSNAME is kept,
     * no second one is added beside it, and a workflow holding only the new class is not saved.
     */
    public void testMultipleWorkflowsPartlyUpgradedDataIdempotent() throws FishEyeUpgradeException 
    {
        mockFishEyeProperties.expects(once()).method("setBoolean").with(eq(UPGRADE_APPLIED), eq(true)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getWorkflows").withNoArguments().
                will(returnValue(EasyList.build(jiraWorkflow0, jiraWorkflow1, jiraWorkflow2)));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_0)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_1)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_2)).will(returnValue(null));

        mockJiraWorkflow0.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_0));
        mockJiraWorkflow0.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor0)));
        // Non-system, yet no save is declared, because its only post-function already uses
        // NEW_CLASSNAME.
        mockJiraWorkflow0.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(false));
        actionDescriptor0.setUnconditionalResult(resultDescriptor0);
        resultDescriptor0.setPostFunctions(EasyList.build(functionDescriptor0));

        functionDescriptor0.setArgs(EasyMap.build("class.name", PerforceUpdateCreateJobFunctionTask.NEW_CLASSNAME));

        mockJiraWorkflow1.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_1));
        mockJiraWorkflow1.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor1)));
        mockJiraWorkflow1.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(false));
        mockWorkflowManager.expects(once()).method("saveWorkflowWithoutAudit").with(eq(jiraWorkflow1));
        actionDescriptor1.setUnconditionalResult(resultDescriptor1);
        actionDescriptor1.setName("Crazy 88");
        resultDescriptor1.setPostFunctions(EasyList.build(functionDescriptor1));

        functionDescriptor1.setArgs(EasyMap.build("class.name", OLD_CLASSNAME));

        mockJiraWorkflow2.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_2));
        mockJiraWorkflow2.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor2)));
        mockJiraWorkflow2.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(false));
        mockWorkflowManager.expects(once()).method("saveWorkflowWithoutAudit").with(eq(jiraWorkflow2));

        actionDescriptor2.setUnconditionalResult(resultDescriptor2);
        actionDescriptor2.setName("Sane 75");
        resultDescriptor2.setPostFunctions(EasyList.build(functionDescriptor2, functionDescriptor3));

        functionDescriptor2.setArgs(EasyMap.build("class.name", PerforceUpdateCreateJobFunctionTask.NEW_CLASSNAME));
        // OLD_CLASSNAMES is a list on the task; its entries count as matches, and the position
        // tests use both get(0) and get(1).
        functionDescriptor3.setArgs(EasyMap.build("class.name", PerforceUpdateCreateJobFunctionTask.OLD_CLASSNAMES.get(0)));

        // For Sane 75 the old function is removed, but the addition is replaced by an info message
        // because a NEW_CLASSNAME post-function is already in the list.
        List infoMsgs = EasyList.build("Removing old Create Job post-function from workflow transition 'Crazy 88'",
                "Adding new Create Job post-function to workflow transition 'Crazy 88'",
                 "Removing old Create Job post-function from workflow transition 'Sane 75'",
                "Workflow transition 'Sane 75' already contains Create Job post-function from previous upgrade attempt. Not adding another.");
        ClassUnderTest task = new ClassUnderTest(workflowManager, infoMsgs);

        task.doUpgrade();

        assertTrue(actionDescriptor0.isGetUnconditionalResult_called());
        assertTrue(actionDescriptor1.isGetUnconditionalResult_called());
        assertTrue(actionDescriptor2.isGetUnconditionalResult_called());
        assertFalse(actionDescriptor0.isGetName_called());
        assertTrue(actionDescriptor1.isGetName_called());
        assertTrue(actionDescriptor2.isGetName_called());
        assertTrue(resultDescriptor0.isGetPostFunctions_called());
        assertTrue(resultDescriptor1.isGetPostFunctions_called());
        assertTrue(resultDescriptor2.isGetPostFunctions_called());
        assertTrue(functionDescriptor0.isGetArgs_called());
        assertTrue(functionDescriptor1.isGetArgs_called());
        assertTrue(functionDescriptor2.isGetArgs_called());
        assertTrue(functionDescriptor3.isGetArgs_called());

        assertTrue(resultDescriptor0.getPostFunctions().contains(functionDescriptor0));
        assertEquals(1, resultDescriptor0.getPostFunctions().size());
        assertTrue(resultDescriptor1.getPostFunctions().contains(newDescriptor));
        assertEquals(1, resultDescriptor1.getPostFunctions().size());
        // Worked result: [functionDescriptor2 (new name), functionDescriptor3 (old)] becomes
        // [functionDescriptor2], size 1; the existing descriptor is kept rather than swapped for
        // newDescriptor.
        assertTrue(resultDescriptor2.getPostFunctions().contains(functionDescriptor2));
        assertEquals(1, resultDescriptor2.getPostFunctions().size());
        task.assertAllInfoMessagesLogged();

    }

    /**
     * Two adjacent matches in the middle: the replacement goes where the first match was, so [fd0,
     * old, old, fd3] becomes [fd0, newDescriptor, fd3].
     */
    public void testCreateJobFunctionInsertedInCorrectPositionMultiple() throws FishEyeUpgradeException
    {
        mockFishEyeProperties.expects(once()).method("setBoolean").with(eq(UPGRADE_APPLIED), eq(true)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getWorkflows").withNoArguments().will(returnValue(EasyList.build(jiraWorkflow0)));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_0)).will(returnValue(null));

        mockJiraWorkflow0.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_0));
        mockJiraWorkflow0.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor0)));
        mockJiraWorkflow0.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(false));
        mockWorkflowManager.expects(once()).method("saveWorkflowWithoutAudit").with(eq(jiraWorkflow0));

        actionDescriptor0.setUnconditionalResult(resultDescriptor0);
        actionDescriptor0.setName("Order");
        resultDescriptor0.setPostFunctions(EasyList.build(functionDescriptor0, functionDescriptor1, functionDescriptor2, functionDescriptor3));

        functionDescriptor0.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_0));
        // Both OLD_CLASSNAMES entries count as the same function, so they merge into one with a
        // warning.
        functionDescriptor1.setArgs(EasyMap.build("class.name", PerforceUpdateCreateJobFunctionTask.OLD_CLASSNAMES.get(0)));
        functionDescriptor2.setArgs(EasyMap.build("class.name", PerforceUpdateCreateJobFunctionTask.OLD_CLASSNAMES.get(1)));
        functionDescriptor3.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_2));

        List infoMsgs = EasyList.build("Removing old Create Job post-function from workflow transition 'Order'",
                "Removing old Create Job post-function from workflow transition 'Order'",
                "Adding new Create Job post-function to workflow transition 'Order'");
        List warnMsgs = EasyList.build("More than one old Create Job post-function was defined for workflow transition 'Order' - they will be merged into ONE post-function under the new namespace.");
        new ClassUnderTest(workflowManager, infoMsgs, warnMsgs).doUpgrade();

        // Iterating checks order, not just membership, and hasNext confirms nothing trails the
        // expected entries.
        Iterator it = resultDescriptor0.getPostFunctions().iterator();
        assertEquals(functionDescriptor0, it.next());
        assertEquals(newDescriptor, it.next());
        assertEquals(functionDescriptor3, it.next());
        assertFalse(it.hasNext());
    }

    /**
     * Match at the head: the new function must take index 0, ahead of the three unrelated ones.
     */
    public void testCreateJobFunctionInsertedInCorrectPositionFirst() throws FishEyeUpgradeException
    {
        mockFishEyeProperties.expects(once()).method("setBoolean").with(eq(UPGRADE_APPLIED), eq(true)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getWorkflows").withNoArguments().will(returnValue(EasyList.build(jiraWorkflow0)));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_0)).will(returnValue(null));

        mockJiraWorkflow0.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_0));
        mockJiraWorkflow0.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor0)));
        mockJiraWorkflow0.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(false));
        mockWorkflowManager.expects(once()).method("saveWorkflowWithoutAudit").with(eq(jiraWorkflow0));

        actionDescriptor0.setUnconditionalResult(resultDescriptor0);
        actionDescriptor0.setName("Order");
        resultDescriptor0.setPostFunctions(EasyList.build(functionDescriptor0, functionDescriptor1, functionDescriptor2, functionDescriptor3));

        functionDescriptor0.setArgs(EasyMap.build("class.name", PerforceUpdateCreateJobFunctionTask.OLD_CLASSNAMES.get(0)));
        functionDescriptor1.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_0));
        functionDescriptor2.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_1));
        functionDescriptor3.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_2));

        List infoMsgs = EasyList.build("Removing old Create Job post-function from workflow transition 'Order'",
                                       "Adding new Create Job post-function to workflow transition 'Order'");
        new ClassUnderTest(workflowManager, infoMsgs).doUpgrade();

        Iterator it = resultDescriptor0.getPostFunctions().iterator();
        assertEquals(newDescriptor, it.next());
        assertEquals(functionDescriptor1, it.next());
        assertEquals(functionDescriptor2, it.next());
        assertEquals(functionDescriptor3, it.next());
        assertFalse(it.hasNext());
    }

    /**
     * Match at the tail: the new function must end up last, after the three unrelated ones.
     */
    public void testCreateJobFunctionInsertedInCorrectPositionLast() throws FishEyeUpgradeException
    {
        mockFishEyeProperties.expects(once()).method("setBoolean").with(eq(UPGRADE_APPLIED), eq(true)).will(returnValue(null));
        mockWorkflowManager.expects(once()).method("getWorkflows").withNoArguments().will(returnValue(EasyList.build(jiraWorkflow0)));
        mockWorkflowManager.expects(once()).method("getDraftWorkflow").with(eq(WORKFLOW_0)).will(returnValue(null));

        mockJiraWorkflow0.expects(once()).method("getName").withNoArguments().will(returnValue(WORKFLOW_0));
        mockJiraWorkflow0.expects(once()).method("getAllActions").withNoArguments().
                will(returnValue(EasyList.build(actionDescriptor0)));
        mockJiraWorkflow0.expects(once()).method("isSystemWorkflow").withNoArguments().will(returnValue(false));
        mockWorkflowManager.expects(once()).method("saveWorkflowWithoutAudit").with(eq(jiraWorkflow0));

        actionDescriptor0.setUnconditionalResult(resultDescriptor0);
        actionDescriptor0.setName("Order");
        resultDescriptor0.setPostFunctions(EasyList.build(functionDescriptor0, functionDescriptor1, functionDescriptor2, functionDescriptor3));

        functionDescriptor0.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_0));
        functionDescriptor1.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_1));
        functionDescriptor2.setArgs(EasyMap.build("class.name", OTHER_POST_FUNCTION_2));
        functionDescriptor3.setArgs(EasyMap.build("class.name", PerforceUpdateCreateJobFunctionTask.OLD_CLASSNAMES.get(1)));

        List infoMsgs = EasyList.build("Removing old Create Job post-function from workflow transition 'Order'",
                "Adding new Create Job post-function to workflow transition 'Order'");
        new ClassUnderTest(workflowManager, infoMsgs).doUpgrade();

        Iterator it = resultDescriptor0.getPostFunctions().iterator();
        assertEquals(functionDescriptor0, it.next());
        assertEquals(functionDescriptor1, it.next());
        assertEquals(functionDescriptor2, it.next());
        assertEquals(newDescriptor, it.next());
        assertFalse(it.hasNext());
    }

    /**
     * Test subclass of the task that turns every log call into an assertion against an expected
     * list consumed in order, and pins makeDescriptor to the outer newDescriptor. It is an inner
     * class so its constructors can pass the outer fishEyeProperties proxy, whose setBoolean
     * expectation each test declares.
     */
    private class ClassUnderTest extends PerforceUpdateCreateJobFunctionTask
    {
        /**
         * Expected messages per level, in the exact order the task must log them. The shorter
         * constructors default the remaining levels to the immutable empty list, so any message at
         * those levels fails.
         */
        private List infoMessages;
        private List warnMessages;
        private List errorMessages;

        public ClassUnderTest(WorkflowManager workflowManager, List infoMessages, List warnMessages, List errorMessages)
        {
            super(workflowManager, TestPerforceUpdateCreateJobFunctionTask.this.fishEyeProperties);
            this.infoMessages = infoMessages;
            this.warnMessages = warnMessages;
            this.errorMessages = errorMessages;
        }

        public ClassUnderTest(WorkflowManager workflowManager, List infoMessages, List warnMessages)
        {
            super(workflowManager, TestPerforceUpdateCreateJobFunctionTask.this.fishEyeProperties);
            this.infoMessages = infoMessages;
            this.warnMessages = warnMessages;
            errorMessages = Collections.EMPTY_LIST;
        }

        public ClassUnderTest(WorkflowManager workflowManager, List infoMessages)
        {
            super(workflowManager, TestPerforceUpdateCreateJobFunctionTask.this.fishEyeProperties);
            this.infoMessages = infoMessages;
            warnMessages = Collections.EMPTY_LIST;
            errorMessages = Collections.EMPTY_LIST;
        }

        /**
         * Count of messages seen per level; each count also indexes the next expected message.
         */
        int infoMessageIndex = 0;
        int warnMessageIndex = 0;
        int errorMessageIndex = 0;

        /**
         * Compares the message with the next expected info entry and advances the index; an extra
         * message runs past the list, where get throws IndexOutOfBoundsException.
         */
        protected void logInfo(String message)
        {
            TestCase.assertEquals(infoMessages.get(infoMessageIndex++), message);
        }

        /**
         * Same ordered check as logInfo, against the warn list.
         */
        protected void logWarn(String message)
        {
            TestCase.assertEquals(warnMessages.get(warnMessageIndex++), message);
        }

        /**
         * Same ordered check as logInfo, against the error list.
         */
        protected void logError(String message)
        {
            TestCase.assertEquals(errorMessages.get(errorMessageIndex++), message);
        }

        /**
         * Returns the same object on every call, so tests can compare by identity wherever the
         * task inserts a replacement descriptor.
         */
        protected FunctionDescriptor makeDescriptor() {
            return newDescriptor;
        }

        /**
         * Catches missing messages: if fewer were logged than expected, the index stays below the
         * list size. Tests must call this after doUpgrade, since nothing runs it automatically.
         */
        public void assertAllInfoMessagesLogged()
        {
            TestCase.assertEquals(infoMessages.size(), infoMessageIndex);
        }

        /**
         * Same completeness check for warnings; with the default empty list it passes only if no
         * warning was logged.
         */
        public void assertAllWarnMessagesLogged()
        {
            TestCase.assertEquals(warnMessages.size(), warnMessageIndex);
        }

        /**
         * Same completeness check for errors; with the default empty list it passes only if no
         * error was logged.
         */
        public void assertAllErrorMessagesLogged()
        {
            TestCase.assertEquals(errorMessages.size(), errorMessageIndex);
        }
    }
}
