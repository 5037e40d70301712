/* Stand-in for the host's (Jira) test library: marks a test's field that the container hands out. */
package com.atlassian.jira.junit.rules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AvailableInContainer
{
}
