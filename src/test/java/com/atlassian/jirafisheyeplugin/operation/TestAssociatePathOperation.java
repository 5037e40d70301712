/*
 * Tests AssociatePathOperation's content HTML and whether it is shown, mixing jMock 1 proxies for
 * the FishEye manager, config, project, descriptor and repository-path store with Mockito mocks
 * for the permission manager and licence verifier. The operation is built as an anonymous subclass
 * whose getDescriptorHtml checks that the template parameters equal expectedParams exactly and
 * then returns TEST_HTML. Each content test fills expectedParams, sets jMock expectations for the
 * project and store calls, and asserts that the fixed HTML came back; the show tests vary FishEye
 * configuration or the licence stub.
 */
package com.atlassian.jirafisheyeplugin.operation;

import com.atlassian.jira.plugin.OrderableModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.MockApplicationUser;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.RepositoryPathStore;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.RepositoryPath;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.util.JiraFisheyeEscapeTools;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jmock.Mock;
import org.mockito.Mockito;

public class TestAssociatePathOperation extends AbstractFishEyePluginTest
{
    private final SoftwareLicenseVerifier softwareLicenseVerifier = Mockito.mock(SoftwareLicenseVerifier.class);
    Mock mockFishEyeManager;
    FishEyeManager fishEyeManager;
    PermissionManager permissionManager = Mockito.mock(PermissionManager.class);
    Mock mockFishEyeConfig;
    FishEyeConfig fishEyeConfig;
    Mock mockProject;
    Project project;
    Mock mockRepositoryPathStore;
    RepositoryPathStore repositoryPathStore;
    Mock mockDescriptor;
    OrderableModuleDescriptor descriptor;
    AssociatePathOperation aop;
    Map expectedParams = new HashMap();
    /**
     * Boxed to Long both when returned from the getId expectation and when put in expectedParams,
     * so the two sides compare equal.
     */
    private static final long PROJECT_ID = 10000;
    private static final String PROJECT_KEY = "JFEP";
    private static final String TEST_HTML = "test html";
    private static final String TEST_BROWSE_URL = "http://test.browse.url/";
    /**
     * Overrides toBrowseUrl so the browse URL is a fixed value, independent of the two null
     * constructor arguments.
     */
    private static RepositoryPath MOCK_REPOSITORY_PATH = new RepositoryPath(null, null)
    {
        public String toBrowseUrl()
        {
            return TEST_BROWSE_URL;
        }
    };

    @Override
    protected void setUp() throws Exception
    {
        mockFishEyeManager = new Mock(FishEyeManager.class);
        fishEyeManager = (FishEyeManager) mockFishEyeManager.proxy();
        mockDescriptor = new Mock(OrderableModuleDescriptor.class);
        descriptor = (OrderableModuleDescriptor) mockDescriptor.proxy();
        mockFishEyeConfig = new Mock(FishEyeConfig.class);
        fishEyeConfig = (FishEyeConfig) mockFishEyeConfig.proxy();
        mockProject = new Mock(Project.class);
        project = (Project) mockProject.proxy();
        mockRepositoryPathStore = new Mock(RepositoryPathStore.class);
        repositoryPathStore = (RepositoryPathStore) mockRepositoryPathStore.proxy();

        aop = new AssociatePathOperation(fishEyeManager, permissionManager, repositoryPathStore, softwareLicenseVerifier)
        {
            // Checking the size first and then every entry of params against expectedParams makes
            // the match exact: a missing, extra or different value fails the test, with values
            // compared by equals.
            protected String getDescriptorHtml(Map params)
            {
                TestCase.assertEquals(expectedParams.size(), params.size());
                for (Object o : params.entrySet())
                {
                    Map.Entry entry = (Map.Entry) o;
                    TestCase.assertEquals(expectedParams.get(entry.getKey()), entry.getValue());
                }

                return TEST_HTML;
            }
        };
        // Each test starts from an empty expectation map and adds only the keys it expects.
        expectedParams.clear();

        // Default for every test: the verifier allows this project's admins;
        // testShouldNotExecuteWithoutSoftwarePermission restubs it to false.
        Mockito.when(softwareLicenseVerifier.isAllowedForProjectAdmins(Mockito.eq(project))).thenReturn(true);
    }

    public void testGetHtmlNoAssociatedRep()
    {
        ApplicationUser user = new MockApplicationUser("");
        mockProject.expects(once()).method("getKey").withNoArguments().will(returnValue(PROJECT_KEY));
        mockProject.expects(once()).method("getId").withNoArguments().will(returnValue(PROJECT_ID));
        // No repository path is stored, so getRepositoryPath is not expected and no browseUrl key
        // is put below.
        mockRepositoryPathStore.expects(once()).method("hasRepositoryPath").with(eq(PROJECT_KEY)).will(returnValue(false));
        // The administer permission for this user returns true, which becomes hasEditPerms true.
        Mockito.when(permissionManager.hasPermission(Permissions.ADMINISTER, user)).thenReturn(true);

        expectedParams.put("id", PROJECT_ID);
        expectedParams.put("hasEditPerms", true);
        // A new instance is compared by equals against the one in the parameters, so this passes
        // only if JiraFisheyeEscapeTools' equals accepts separate instances.
        expectedParams.put("jfpTextutils", new JiraFisheyeEscapeTools());

        assertEquals(TEST_HTML, aop.getContentHtml(project, user));
    }

    public void testGetHtmlWithAssociatedRep()
    {
        ApplicationUser user = new MockApplicationUser("");
        mockProject.expects(once()).method("getKey").withNoArguments().will(returnValue(PROJECT_KEY));
        mockProject.expects(once()).method("getId").withNoArguments().will(returnValue(PROJECT_ID));
        mockRepositoryPathStore.expects(once()).method("hasRepositoryPath").with(eq(PROJECT_KEY)).will(returnValue(true));
        // With a stored path, its toBrowseUrl value is expected under browseUrl.
        mockRepositoryPathStore.expects(once()).method("getRepositoryPath").with(eq(PROJECT_KEY)).will(returnValue(MOCK_REPOSITORY_PATH));
        Mockito.when(permissionManager.hasPermission(Permissions.ADMINISTER, user)).thenReturn(true);

        expectedParams.put("id", PROJECT_ID);
        expectedParams.put("browseUrl", TEST_BROWSE_URL);
        expectedParams.put("hasEditPerms", true);
        expectedParams.put("jfpTextutils", new JiraFisheyeEscapeTools());

        assertEquals(TEST_HTML, aop.getContentHtml(project, user));
    }

    public void testGetHtmlWithAssociatedRepNoPerms()
    {
        mockProject.expects(once()).method("getKey").withNoArguments().will(returnValue(PROJECT_KEY));
        mockProject.expects(once()).method("getId").withNoArguments().will(returnValue(PROJECT_ID));
        mockRepositoryPathStore.expects(once()).method("hasRepositoryPath").with(eq(PROJECT_KEY)).will(returnValue(true));
        mockRepositoryPathStore.expects(once()).method("getRepositoryPath").with(eq(PROJECT_KEY)).will(returnValue(MOCK_REPOSITORY_PATH));

        expectedParams.put("id", PROJECT_ID);
        expectedParams.put("browseUrl", TEST_BROWSE_URL);
        expectedParams.put("hasEditPerms", false);
        expectedParams.put("jfpTextutils", new JiraFisheyeEscapeTools());

        // With a null user the unstubbed Mockito permission manager answers false, so hasEditPerms
        // is expected false.
        assertEquals(TEST_HTML, aop.getContentHtml(project, null));
    }

    public void testShowOperationConfigured()
    {
        // The verifier allows admins from setUp, so the FishEye config's validity decides the
        // result.
        mockFishEyeManager.expects(once()).method("hasValidConfig").withNoArguments().will(returnValue(true));
        assertTrue(aop.showOperation(project, null));
    }

    public void testShowOperationNotConfigured()
    {
        mockFishEyeManager.expects(once()).method("hasValidConfig").withNoArguments().will(returnValue(false));
        assertFalse(aop.showOperation(project, null));
    }

    public void testShouldNotExecuteWithoutSoftwarePermission() {
        MockApplicationUser user = new MockApplicationUser("");

        // Overrides the setUp stub. No expectation is set on the jMock FishEye manager, and a
        // jMock 1 mock rejects unexpected calls, so the test also expects showOperation to refuse
        // without asking hasValidConfig.
        Mockito.when(softwareLicenseVerifier.isAllowedForProjectAdmins(project)).thenReturn(false);

        boolean show = aop.showOperation(project, user);

        assertFalse(show);
    }
}
