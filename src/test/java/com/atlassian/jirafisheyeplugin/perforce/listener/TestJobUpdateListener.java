/*
 * Tests how JobUpdateListener turns an issue event into Perforce job actions, using jMock proxies
 * for PerforceManager and Issue. An anonymous subclass supplies the mocked manager and, instead of
 * creating a job, sets a shared flag. The expectations fix the decision order: with an invalid
 * config nothing happens; a delete event deletes the job; otherwise requiresJob chooses between
 * deleting and creating.
 */
package com.atlassian.jirafisheyeplugin.perforce.listener;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.perforce.PerforceManager;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jmock.Mock;

public class TestJobUpdateListener extends AbstractFishEyePluginTest
{
    Mock mockPerforceManager;
    Mock mockIssue;

    Issue issue;

    JobUpdateListener listener;

    /**
     * Written by the listener subclass's createJob and read by the assertions, so each test can
     * see whether a job would have been created.
     */
    final AtomicBoolean jobCreated = new AtomicBoolean();


    @Override
    protected void setUp() throws Exception
    {
        mockPerforceManager = new Mock(PerforceManager.class);
        final PerforceManager perforceManager = (PerforceManager) mockPerforceManager.proxy();
        mockIssue = new Mock(Issue.class);
        issue = (Issue) mockIssue.proxy();

        listener = new JobUpdateListener() {
            @Override
            protected void createJob(Issue issue) {
                jobCreated.set(true);
            }

            @Override
            protected PerforceManager getPerforceManager() {
                return perforceManager;
            }
        };
        // Cleared after the listener is built, so each assertion reflects only the event sent in
        // the current test.
        jobCreated.set(false);
    }

    private IssueEvent makeIssueEvent(Long eventType) {
        // Every event shares the same issue proxy, an empty parameter map and a null user; only
        // the event type changes between tests.
        return new IssueEvent(issue, new HashMap(), null, eventType);
    }

    public void testInvalidConfig() {
        // A call the jMock proxy was not told to expect fails the test, so this also checks that
        // nothing else is asked of the manager once the config is invalid.
        mockPerforceManager.expects(once()).method("isValidConfig")
            .with(eq(issue)).will(returnValue(false));

        listener.workflowEvent(makeIssueEvent(EventType.ISSUE_UPDATED_ID));
        assertFalse(jobCreated.get());
    }

    public void testIssueDeleted() {
        mockPerforceManager.expects(once()).method("isValidConfig")
            .with(eq(issue)).will(returnValue(true));

        // Set with no return value, as a void call; requiresJob is not expected here, so a delete
        // event must go straight to deleteJob.
        mockPerforceManager.expects(once()).method("deleteJob")
            .with(eq(issue));

        listener.workflowEvent(makeIssueEvent(EventType.ISSUE_DELETED_ID));
        assertFalse(jobCreated.get());
    }

    public void testJobNotRequired() {
        mockPerforceManager.expects(once()).method("isValidConfig")
            .with(eq(issue)).will(returnValue(true));

        mockPerforceManager.expects(once()).method("requiresJob")
            .with(eq(issue)).will(returnValue(false));

        mockPerforceManager.expects(once()).method("deleteJob")
            .with(eq(issue));

        // A move event on an issue that no longer needs a job must remove the job, not just skip
        // creating one.
        listener.workflowEvent(makeIssueEvent(EventType.ISSUE_MOVED_ID));
        assertFalse(jobCreated.get());        
    }

    public void testJobRequired() {
        mockPerforceManager.expects(once()).method("isValidConfig")
            .with(eq(issue)).will(returnValue(true));

        mockPerforceManager.expects(once()).method("requiresJob")
            .with(eq(issue)).will(returnValue(true));

        // The resolve event reaches the overridden createJob, which sets the flag, only because
        // requiresJob returned true.
        listener.workflowEvent(makeIssueEvent(EventType.ISSUE_RESOLVED_ID));
        assertTrue(jobCreated.get());
    }
}
