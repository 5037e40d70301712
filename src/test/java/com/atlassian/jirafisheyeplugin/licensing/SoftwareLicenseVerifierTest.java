/*
 * Checks, through Mockito, which combinations of licence and project answers make
 * SoftwareLicenseVerifier allow or refuse software users, global admins and project admins. The
 * runner creates the two service mocks and injects them into the verifier, and each test then
 * switches on chosen conditions through the inner builder and asserts the verdict. Any condition
 * the builder does not switch on keeps Mockito's default answer of false for a boolean method, so
 * leaving out one builder call is how a test turns that single condition off.
 */
package com.atlassian.jirafisheyeplugin.licensing;

import com.atlassian.jira.project.MockProject;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.software.api.project.SoftwareProjectTypeService;
import com.atlassian.jira.software.api.roles.LicenseService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.MockApplicationUser;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith (MockitoJUnitRunner.class)
public class SoftwareLicenseVerifierTest
{
    @Mock
    private LicenseService licenseService;
    @Mock
    private SoftwareProjectTypeService softwareProjectTypeService;

    // The builder stubs isSoftwareUser and isSoftwareProject for these exact instances, and the
    // tests pass the same instances to the verifier; a call with another argument is matched by
    // equals, and an unmatched call gets false.
    private ApplicationUser user = new MockApplicationUser("user");
    private Project project = new MockProject();

    // Being an inner class, the builder reads licenseService and softwareProjectTypeService from
    // the test instance only when its methods run inside a test, which is after the runner has
    // created and injected the mocks.
    private SoftwarePermissionsMockBuilder licenses = new SoftwarePermissionsMockBuilder();

    @InjectMocks
    private SoftwareLicenseVerifier verifier;

    @Test
    public void isAllowedForSoftwareUsers_ShouldPermit() throws Exception
    {
        licenses
                .hasSoftwareLicense()
                .hasActiveSoftwareLicense()
                .isSoftwareUser()
                .isSoftwareProject();

        // All four conditions on and the user limit left at its default false is the combination
        // expected to permit.
        Assert.assertTrue(verifier.isAllowedForSoftwareUsers(project, user));
    }

    @Test
    public void isAllowedForSoftwareUsers_ShouldPreventIfNoSoftwareLicense() throws Exception
    {
        licenses
                .hasActiveSoftwareLicense()
                .isSoftwareUser()
                .isSoftwareProject();

        Assert.assertFalse(verifier.isAllowedForSoftwareUsers(project, user));
    }

    @Test
    public void isAllowedForSoftwareUsers_ShouldPreventIfNoActiveSoftwareLicense() throws Exception
    {
        licenses
                .hasSoftwareLicense()
                .isSoftwareUser()
                .isSoftwareProject();

        Assert.assertFalse(verifier.isAllowedForSoftwareUsers(project, user));
    }

    @Test
    public void isAllowedForSoftwareUsers_ShouldPreventIfNotASoftwareUser() throws Exception
    {
        licenses
                .hasSoftwareLicense()
                .hasActiveSoftwareLicense()
                .isSoftwareProject();

        Assert.assertFalse(verifier.isAllowedForSoftwareUsers(project, user));
    }

    @Test
    public void isAllowedForSoftwareUsers_ShouldPreventIfNotASoftwareProject() throws Exception
    {
        licenses
                .hasSoftwareLicense()
                .hasActiveSoftwareLicense()
                .isSoftwareUser();

        Assert.assertFalse(verifier.isAllowedForSoftwareUsers(project, user));
    }

    @Test
    public void isAllowedForSoftwareUsers_ShouldPreventIfUserLimitExceeded() throws Exception
    {
        licenses
                .hasSoftwareLicense()
                .hasActiveSoftwareLicense()
                .isSoftwareUser()
                .isSoftwareUserLimitExceeded()
                .isSoftwareProject();

        // Every other condition is on, so the refusal here comes only from the user limit being
        // reported as exceeded.
        Assert.assertFalse(verifier.isAllowedForSoftwareUsers(project, user));
    }

    @Test
    public void isAllowedForGlobalAdmins_ShouldPass() throws Exception
    {
        licenses
                .hasSoftwareLicense()
                .hasActiveSoftwareLicense();

        // The global admin check takes no arguments, and only the two licence flags are stubbed;
        // the tests treat those two as sufficient.
        Assert.assertTrue(verifier.isAllowedForGlobalAdmins());
    }

    @Test
    public void isAllowedForGlobalAdmins_ShouldFailIfNoLicense() throws Exception
    {
        licenses
                .hasActiveSoftwareLicense();

        Assert.assertFalse(verifier.isAllowedForGlobalAdmins());
    }

    @Test
    public void isAllowedForGlobalAdmins_ShouldFailIfLicenseInactive() throws Exception
    {
        licenses
                .hasSoftwareLicense();

        Assert.assertFalse(verifier.isAllowedForGlobalAdmins());
    }

    @Test
    public void isAllowedForProjectAdmins_shouldPass() throws Exception
    {
        // Unlike the software-user case, the limit is stubbed as exceeded yet the result is
        // expected true, so project admins are not expected to be blocked by the user limit;
        // isSoftwareUser is never stubbed here either.
        licenses
                .hasSoftwareLicense()
                .hasActiveSoftwareLicense()
                .isSoftwareUserLimitExceeded()
                .isSoftwareProject();

        Assert.assertTrue(verifier.isAllowedForProjectAdmins(project));
    }

    @Test
    public void isAllowedForProjectAdmins_shouldFailIfNotSoftwareProject() throws Exception
    {
        licenses
                .hasSoftwareLicense()
                .hasActiveSoftwareLicense()
                .isSoftwareUserLimitExceeded();

        Assert.assertFalse(verifier.isAllowedForProjectAdmins(project));
    }

    @Test
    public void isAllowedForProjectAdmins_shouldFailIfNotActiveLicense() throws Exception
    {
        licenses
                .hasSoftwareLicense()
                .isSoftwareUserLimitExceeded()
                .isSoftwareProject();

        Assert.assertFalse(verifier.isAllowedForProjectAdmins(project));
    }

    @Test
    public void isAllowedForProjectAdmins_shouldFailIfNoLicense() throws Exception
    {
        licenses
                .hasActiveSoftwareLicense()
                .isSoftwareUserLimitExceeded()
                .isSoftwareProject();

        Assert.assertFalse(verifier.isAllowedForProjectAdmins(project));
    }

    // Each method stubs one condition to true and returns this so calls chain; each touches a
    // different mocked method, so the order of calls does not change the outcome, and calling none
    // leaves every condition false.
    private class SoftwarePermissionsMockBuilder
    {
        SoftwarePermissionsMockBuilder hasSoftwareLicense()
        {
            Mockito.when(licenseService.hasSoftwareLicense()).thenReturn(true);
            return this;
        }

        SoftwarePermissionsMockBuilder hasActiveSoftwareLicense()
        {
            Mockito.when(licenseService.hasActiveSoftwareLicense()).thenReturn(true);
            return this;
        }

        SoftwarePermissionsMockBuilder isSoftwareUserLimitExceeded()
        {
            Mockito.when(licenseService.isSoftwareUserLimitExceeded()).thenReturn(true);
            return this;
        }

        SoftwarePermissionsMockBuilder isSoftwareUser()
        {
            Mockito.when(licenseService.isSoftwareUser(user)).thenReturn(true);
            return this;
        }

        SoftwarePermissionsMockBuilder isSoftwareProject()
        {
            Mockito.when(softwareProjectTypeService.isSoftwareProject(project)).thenReturn(true);
            return this;
        }
    }
}
