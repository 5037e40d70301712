/*
 * Checks how the converter turns a project id into text and back, and how it resolves project keys
 * through a mocked ProjectManager. Each test gets a fresh converter from setUp around the Mockito
 * mock, and only the key tests stub getProjectObjByKey.
 */
package com.atlassian.jirafisheyeplugin.config;

import com.atlassian.jira.project.MockProject;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class JiraProjectKeyToIdConverterTest {
    @Mock
    ProjectManager projectManager;

    JiraProjectKeyToIdConverter converter;

    @Before
    public void setUp() throws Exception {
        converter = new JiraProjectKeyToIdConverter(projectManager);
    }

    @Test
    public void testFromValue() throws Exception {
        final String result = converter.fromValue(1L);
        Assert.assertThat(result, Matchers.is("1"));
    }

    @Test
    public void testToValueFromProjectId() throws Exception {
        // The text "2" is numeric, so the expected 2L must come from the string itself. An
        // unstubbed projectManager mock returns null for any key lookup, so no project is
        // involved.
        final Long result = converter.toValue("2");
        Assert.assertThat(result, Matchers.is(2L));
    }

    @Test
    public void testToValueFromProjectKey() throws Exception {
        Project testProject = new MockProject(3L, "ALA");
        // Key ALA resolves to a MockProject with id 3, so the result 3L must come from the
        // project's id and not from the key text.
        Mockito.when(projectManager.getProjectObjByKey(org.mockito.Matchers.eq("ALA"))).thenReturn(testProject);
        final Long result = converter.toValue("ALA");
        Assert.assertThat(result, Matchers.is(3L));
    }

    @Test
    public void testToValueFromNonExistingProjectKey() throws Exception {
        // An unknown key is expected to give null rather than throw. The stub makes the null
        // lookup explicit for BETTY.
        Mockito.when(projectManager.getProjectObjByKey(org.mockito.Matchers.eq("BETTY"))).thenReturn(null);
        final Long result = converter.toValue("BETTY");
        Assert.assertThat(result, Matchers.nullValue());
    }

}
