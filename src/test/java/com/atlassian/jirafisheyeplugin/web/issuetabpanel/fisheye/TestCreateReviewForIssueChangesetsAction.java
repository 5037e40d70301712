/*
 * Tests how CreateReviewForIssueChangesetsAction builds the template parameters for its
 * review-creation HTML. Each test builds the action with one changeset, the mocked issue and
 * FishEye instance, and a Crucible project key that may be null. The anonymous subclass overrides
 * getDescriptorHtml to check the template name and parameter map, then return a fixed string. Mock
 * expectations are set after the action is built but before getHtml runs, and getHtml must return
 * that fixed string, which shows the override was reached.
 */
package com.atlassian.jirafisheyeplugin.web.issuetabpanel.fisheye;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Changeset;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.util.JiraFisheyeEscapeTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import junit.framework.TestCase;

import org.jmock.Mock;

public class TestCreateReviewForIssueChangesetsAction extends AbstractFishEyePluginTest {
    /**
     * Each Mock pairs with the proxy field below it: expectations are set on the Mock, and the
     * proxy is what the action under test actually calls.
     */
    Mock mockFishEyeInstance;
    FishEyeInstance fishEyeInstance;
    Mock mockIssue;
    Issue issue;

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        mockFishEyeInstance = new Mock(FishEyeInstance.class);
        fishEyeInstance = (FishEyeInstance) mockFishEyeInstance.proxy();
        mockIssue = new Mock(Issue.class);
        issue = (Issue) mockIssue.proxy();
    }

    public void testGetHtmlNullDescription() {
        Collection changesets = new HashSet();
        changesets.add(new Changeset("test", "1", "http://fisheyeurl/", true, "branch"));

        // Rendering is replaced by the override below, so its assertions run inside
        // action.getHtml() and a mismatch fails the test there; the last constructor argument,
        // null here, is expected back as crucibleProject.
        CreateReviewForIssueChangesetsAction action = new CreateReviewForIssueChangesetsAction(null, changesets, issue, fishEyeInstance, null) {
            protected String getDescriptorHtml(String template, Map params) {
                TestCase.assertEquals("createissuereview", template);
                // With a null issue description, the expected description falls back to the
                // summary "Test Summary". The title is the key and summary joined as "TST-1: Test
                // Summary".
                TestCase.assertEquals(EasyMap.build("changesets", changesets, "fisheyeurl", "http://fisheyeurl/", "title",
                        "TST-1: Test Summary", "description", "Test Summary", "jfpTextutils", 
                        new JiraFisheyeEscapeTools(), 
                        "crucibleProject", null),
                        params);

                return "testhtml";
            }
        };

        // getSummary may be called more than once in this case, since the summary feeds both the
        // title and the fallback description.
        mockIssue.expects(atLeastOnce()).method("getKey").withNoArguments().will(returnValue("TST-1"));
        mockIssue.expects(atLeastOnce()).method("getSummary").withNoArguments().will(returnValue("Test Summary"));
        // getDescription is expected exactly once and returns null, which forces the summary
        // fallback checked above.
        mockIssue.expects(once()).method("getDescription").withNoArguments().will(returnValue(null));
        // The URL returned here must reappear unchanged as the fisheyeurl parameter.
        mockFishEyeInstance.expects(once()).method("getUrl").will(returnValue("http://fisheyeurl/"));

        assertEquals("testhtml", action.getHtml());
    }

    public void testGetHtmlPopulatedDescription() {
        Collection changesets = new HashSet();
        changesets.add(new Changeset("test", "1", "http://fisheyeurl/", true, "branch"));

        CreateReviewForIssueChangesetsAction action = new CreateReviewForIssueChangesetsAction(null, changesets, issue, fishEyeInstance, null) {
            protected String getDescriptorHtml(String template, Map params) {
                TestCase.assertEquals("createissuereview", template);
                // A non-null description is passed through as is, so the summary is only needed
                // for the title.
                TestCase.assertEquals(EasyMap.build("changesets", changesets, "fisheyeurl", "http://fisheyeurl/", "title",
                        "TST-1: Test Summary", "description", "Test Description", "jfpTextutils", new JiraFisheyeEscapeTools(), "crucibleProject", null),
                        params);

                return "testhtml";
            }
        };

        mockIssue.expects(atLeastOnce()).method("getKey").withNoArguments().will(returnValue("TST-1"));
        // Only one getSummary call is expected here, unlike the null-description case.
        mockIssue.expects(once()).method("getSummary").withNoArguments().will(returnValue("Test Summary"));
        mockIssue.expects(atLeastOnce()).method("getDescription").withNoArguments().will(returnValue("Test Description"));
        mockFishEyeInstance.expects(once()).method("getUrl").will(returnValue("http://fisheyeurl/"));

        assertEquals("testhtml", action.getHtml());
    }

    public void testGetHtmlForceMapped() {
        Collection changesets = new HashSet();
        changesets.add(new Changeset("test", "1", "http://fisheyeurl/", true, "branch"));

        // Passing "CR" as the last argument must surface unchanged as the crucibleProject
        // parameter; all other parameters match the populated-description case.
        CreateReviewForIssueChangesetsAction action = new CreateReviewForIssueChangesetsAction(null, changesets, issue, fishEyeInstance, "CR") {
            protected String getDescriptorHtml(String template, Map params) {
                TestCase.assertEquals("createissuereview", template);
                TestCase.assertEquals(EasyMap.build("changesets", changesets, "fisheyeurl", "http://fisheyeurl/", "title",
                        "TST-1: Test Summary", "description", "Test Description", "jfpTextutils", new JiraFisheyeEscapeTools(), "crucibleProject", "CR"),
                        params);

                return "testhtml";
            }
        };

        mockIssue.expects(atLeastOnce()).method("getKey").withNoArguments().will(returnValue("TST-1"));
        mockIssue.expects(once()).method("getSummary").withNoArguments().will(returnValue("Test Summary"));
        mockIssue.expects(atLeastOnce()).method("getDescription").withNoArguments().will(returnValue("Test Description"));
        mockFishEyeInstance.expects(once()).method("getUrl").will(returnValue("http://fisheyeurl/"));

        assertEquals("testhtml", action.getHtml());
    }

    public void testGetHtmlForceMappedButNoMappingForThisProject() {
        // The forced project mapping is null here, as it is when no mapping exists for this issue's project.
        Collection changesets = new HashSet();
        changesets.add(new Changeset("test", "1", "http://fisheyeurl/", true, "branch"));

        CreateReviewForIssueChangesetsAction action = new CreateReviewForIssueChangesetsAction(null, changesets, issue, fishEyeInstance, null) {
            protected String getDescriptorHtml(String template, Map params) {
                TestCase.assertEquals("createissuereview", template);
                // Expected parameters match the populated-description case, except that
                // crucibleProject stays null.
                TestCase.assertEquals(EasyMap.build("changesets", changesets, "fisheyeurl", "http://fisheyeurl/", "title",
                        "TST-1: Test Summary", "description", "Test Description", "jfpTextutils", new JiraFisheyeEscapeTools(), "crucibleProject", null),
                        params);

                return "testhtml";
            }
        };

        mockIssue.expects(atLeastOnce()).method("getKey").withNoArguments().will(returnValue("TST-1"));
        mockIssue.expects(once()).method("getSummary").withNoArguments().will(returnValue("Test Summary"));
        mockIssue.expects(atLeastOnce()).method("getDescription").withNoArguments().will(returnValue("Test Description"));
        mockFishEyeInstance.expects(once()).method("getUrl").will(returnValue("http://fisheyeurl/"));

        assertEquals("testhtml", action.getHtml());
    }
}
