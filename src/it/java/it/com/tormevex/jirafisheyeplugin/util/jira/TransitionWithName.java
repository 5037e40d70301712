/*
 * Hamcrest matcher that accepts an issue transition whose name equals the given text exactly,
 * case-sensitive. describeTo supplies the text shown when an assertion using it fails.
 */
package it.com.tormevex.jirafisheyeplugin.util.jira;

import com.atlassian.jira.testkit.client.restclient.IssueTransitionsMeta;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

public class TransitionWithName extends TypeSafeMatcher<IssueTransitionsMeta.Transition> {
    private final String transitionName;

    public TransitionWithName(String transitionName) {
        this.transitionName = transitionName;
    }

    @Override
    protected boolean matchesSafely(IssueTransitionsMeta.Transition transition) {
        // TypeSafeMatcher filters out null and non-Transition values before this method runs, so
        // only the name is compared here.
        return transition.name.equals(transitionName);
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("Transition with name " + transitionName);
    }


}
