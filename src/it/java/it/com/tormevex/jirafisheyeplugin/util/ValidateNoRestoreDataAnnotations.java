/*
 * JUnit rule that fails any test whose description carries @Restore or @ResetData, throwing an
 * AssertionError that names the test; all other tests run unchanged.
 */
package it.com.tormevex.jirafisheyeplugin.util;

import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.functest.framework.util.junit.AnnotatedDescription;
import com.atlassian.jira.pageobjects.config.ResetData;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class ValidateNoRestoreDataAnnotations implements TestRule
{
    @Override
    public Statement apply(final Statement base, final Description description)
    {
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                // The check is made when the statement is evaluated rather than in apply, so a
                // rejected test is reported as a failed test.
                final AnnotatedDescription annotatedDescription = new AnnotatedDescription(description);

                if (annotatedDescription.isAnnotatedWith(Restore.class) || annotatedDescription.isAnnotatedWith(ResetData.class))
                {
                    throw new AssertionError(String.format("Test %s is annotated with @Restore, or @ResetData, which is not allowed", description.getDisplayName()));
                }
                else
                {
                    base.evaluate();
                }
            }
        };
    }
}
