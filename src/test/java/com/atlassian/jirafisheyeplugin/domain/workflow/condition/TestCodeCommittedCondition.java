/*
 * Checks that the code-committed workflow condition passes only when the issue's having changesets
 * matches the "isCodeCommitted" argument. A jMock change-set manager, injected by overriding
 * getChangeSetManager, returns either one changeset or none for the issue found under
 * "originalissueobject" in the transient vars. Each test arms exactly one such call and checks the
 * boolean result for "true", "false" or a missing argument.
 */
package com.atlassian.jirafisheyeplugin.domain.workflow.condition;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ChangeSetManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.ChangeSets;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Changeset;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Map;

import org.jmock.Mock;

public class TestCodeCommittedCondition extends AbstractFishEyePluginTest
{
    /**
     * The override reads the field at call time, so the proxy assigned in setUp is returned even
     * though this condition is built earlier, during field initialisation.
     */
    CodeCommittedCondition condition = new CodeCommittedCondition()
    {
        @Override
        protected ChangeSetManager getChangeSetManager()
        {
            return TestCodeCommittedCondition.this.changesetManager;
        }
    };
    Mock mockChangesetManager;
    ChangeSetManager changesetManager;
    Mock mockIssue;
    Issue issue;

    Map transientVars;

    /**
     * LOADED_CS holds this one changeset in its first list; UNLOADED_CS has both lists empty and
     * must count as no code committed.
     */
    Changeset cs0 = new Changeset("test", "123", "http://fisheye/", false, "branch");
    ChangeSets LOADED_CS =
            new ChangeSets(EasyList.build(cs0), Lists.<Changeset> newArrayList());

    ChangeSets UNLOADED_CS =
            new ChangeSets(Lists.<Changeset> newArrayList(),
                    Lists.<Changeset> newArrayList());

    @Override
    public void setUp() throws Exception
    {
        mockChangesetManager = new Mock(ChangeSetManager.class);
        changesetManager = (ChangeSetManager) mockChangesetManager.proxy();
        mockIssue = new Mock(Issue.class);
        issue = (Issue) mockIssue.proxy();
        transientVars = EasyMap.build("originalissueobject", issue);
    }

    public void testPassesConditionCodeRequiredAndPresent()
    {
        setupCodePresent();
        assertTrue(condition.passesCondition(transientVars, EasyMap.build("isCodeCommitted", "true"), null));
    }

    public void testPassesConditionCodeRequiredAndNotPresent()
    {
        setupCodeNotPresent();
        assertFalse(condition.passesCondition(transientVars, EasyMap.build("isCodeCommitted", "true"), null));
    }

    public void testPassesConditionCodeProhibitedAndPresent()
    {
        setupCodePresent();
        // The check is symmetric: code present while prohibited fails just as code absent while
        // required does.
        assertFalse(condition.passesCondition(transientVars, EasyMap.build("isCodeCommitted", "false"), null));
    }

    public void testPassesConditionCodeProhibitedAndNotPresent()
    {
        setupCodeNotPresent();
        assertTrue(condition.passesCondition(transientVars, EasyMap.build("isCodeCommitted", "false"), null));
    }

    public void testPassesConditionCodeProhibitedByDefaultAndNotPresent()
    {
        // A missing argument behaves like "false"; only this path gives the issue mock a getKey
        // expectation, so a getKey call in the other tests would be unexpected.
        mockIssue.expects(once()).method("getKey").withNoArguments().will(returnValue("TST-123"));
        setupCodeNotPresent();
        assertTrue(condition.passesCondition(transientVars, new HashMap(), null));
    }

    private void setupCodePresent()
    {
        // Each helper arms one call matched on the exact issue proxy, so the condition must pass
        // the issue from the transient vars unchanged.
        mockChangesetManager.expects(once()).method("getChangesetsForIssue").with(eq(issue)).will(returnValue(LOADED_CS));
    }

    private void setupCodeNotPresent()
    {
        mockChangesetManager.expects(once()).method("getChangesetsForIssue").with(eq(issue)).will(returnValue(UNLOADED_CS));
    }

}
