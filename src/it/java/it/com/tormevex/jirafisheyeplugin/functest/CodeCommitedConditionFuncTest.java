/*
 * Checks, against a Jira restored from test data, that issue JFEP-2 offers the "Resolve Issue"
 * transition when its commits can be seen and hides it when they cannot. The first test reads the
 * transitions as restored; the second stops both test repositories first, so the condition finds
 * no committed code and the transition must be absent.
 */
package it.com.tormevex.jirafisheyeplugin.functest;

import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueTransitionsMeta;

import it.com.tormevex.jirafisheyeplugin.util.FuncTestBase;
import it.com.tormevex.jirafisheyeplugin.util.jira.TransitionWithName;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class CodeCommitedConditionFuncTest extends FuncTestBase
{
    @Test
    public void shouldAllowTransitioningWhenCodeCommitted() throws Exception
    {
        List<IssueTransitionsMeta.Transition> transitions = product.backdoor().issues().getIssue("JFEP-2", Issue.Expand.transitions).transitions;
        Assert.assertThat("Should have a resolve transition, when code commited", transitions, Matchers.hasItem(new TransitionWithName("Resolve Issue")));
    }

    @Test
    public void shouldPreventTransitioningWhenNoCodeCommitted() throws Exception
    {
        // Both repositories are stopped, since stopping one still leaves commits the condition can
        // see through the other.
        fecruRepositories.stopRepository("JFP-test1");
        fecruRepositories.stopRepository("JFP-test2");
        List<IssueTransitionsMeta.Transition> transitions = product.backdoor().issues().getIssue("JFEP-2", Issue.Expand.transitions).transitions;
        Assert.assertThat("Should not have a resolve transition, when no code commited", transitions, Matchers.not(Matchers.hasItem(new TransitionWithName("Resolve Issue"))));
    }
}
