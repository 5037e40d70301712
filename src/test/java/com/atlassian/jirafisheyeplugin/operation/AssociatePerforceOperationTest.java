/*
 * Tests whether AssociatePerforceOperation offers its operation for a project, with Mockito
 * injecting mocks for the Perforce config store, permission manager and licence verifier. The two
 * cases expect it hidden when nothing is stubbed, and shown when the verifier allows project
 * admins and a default Perforce config exists.
 */
package com.atlassian.jirafisheyeplugin.operation;

import com.atlassian.jira.project.MockProject;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.MockApplicationUser;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.perforce.PerforceConfig;
import com.atlassian.jirafisheyeplugin.perforce.PerforceConfigStore;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith (MockitoJUnitRunner.class)
public class AssociatePerforceOperationTest {

    private final MockApplicationUser user = new MockApplicationUser("A");
    private final MockProject project = new MockProject(1L);

    @Mock
    PerforceConfigStore perforceConfigStore;

    @Mock
    PermissionManager permissionManager;

    @Mock
    SoftwareLicenseVerifier softwareLicenseVerifier;

    @InjectMocks
    AssociatePerforceOperation associatePerforceOperation;

    @Test
    public void shouldNotShowWhenNoSoftwareLicense() throws Exception {
        // Nothing is stubbed, so the verifier answers false and getDefaultConfig returns null.
        boolean show = associatePerforceOperation.showOperation(project, user);

        Assert.assertFalse(show);
    }

    @Test
    public void shouldShowWhenSoftwareLicensePresent() throws Exception
    {
        // Any non-null config is enough; none of its methods are stubbed.
        final PerforceConfig config = Mockito.mock(PerforceConfig.class);

        Mockito.when(softwareLicenseVerifier.isAllowedForProjectAdmins(project)).thenReturn(true);
        Mockito.when(perforceConfigStore.getDefaultConfig()).thenReturn(config);

        boolean show = associatePerforceOperation.showOperation(project, user);

        Assert.assertTrue(show);
    }
}
