/*
 * JUnit rule that restores JIRA from a backup resource once per JVM. If a test has restored with a
 * particular license, it restores the plain data again after that test. Every restore is followed
 * by enabling the dark feature that turns onboarding off. The license restores also set the test
 * JIRA project's type to the software type and set the flag that after() reads.
 */
package it.com.tormevex.jirafisheyeplugin.util.jira;

import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.software.test.SoftwareTestHelper;
import com.atlassian.jira.software.test.licenses.JiraLicenseWrapper;
import com.atlassian.jira.test.util.lic.License;
import com.atlassian.jirafisheyeplugin.util.FishEyeUtil;

import it.com.tormevex.jirafisheyeplugin.util.fecru.FecruTestData;

import org.junit.rules.ExternalResource;

public class RestoreRule extends ExternalResource {
    /**
     * Because this is static, the first RestoreRule instance in the JVM does the initial restore
     * and later instances skip it, even with a different resource.
     */
    private static boolean alreadyRestored;
    private final JiraTestedProduct jira;
    private final String resource;
    /**
     * Set by either restoreWithLicense and never cleared, so once it is set, every later after()
     * of this instance restores again.
     */
    private boolean needsRestoreAfter;

    public RestoreRule(JiraTestedProduct jira, String resource) {
        this.jira = jira;
        this.resource = resource;
    }

    @Override
    protected void before() throws Throwable {
        if(!alreadyRestored) {
            restoreOriginalData();
            alreadyRestored = true;
        }
    }

    private void restoreOriginalData() {
        jira.backdoor().restoreDataFromResource(resource);
        disableOnboardingAfterRestore();
    }

    private void disableOnboardingAfterRestore() {
        jira.backdoor().darkFeatures().enableForSite("jira.onboarding.feature.disabled");
    }

    @Override
    protected void after() {
        if(needsRestoreAfter) {
            restoreOriginalData();
        }
    }

    /**
     * The two overloads differ only in how the license is applied: here through
     * SoftwareTestHelper, below as a license string passed to the backdoor restore.
     */
    public void restoreWithLicense(JiraLicenseWrapper license)
    {
        final SoftwareTestHelper softwareTestHelper = new SoftwareTestHelper(jira.backdoor());
        softwareTestHelper.restoreWithLicense(license, resource);
        disableOnboardingAfterRestore();
        // The project id comes back as a string and is parsed into a Long before the project type
        // is updated.
        jira.backdoor().project().updateProjectType(Long.valueOf(jira.backdoor().project().getProject(FecruTestData.JIRA_PROJECT).id), FishEyeUtil.SOFTWARE_TYPE);
        needsRestoreAfter = true;
    }

    public void restoreWithLicense(License license) {
        jira.backdoor().restoreDataFromResource(resource, license.getLicenseString());
        disableOnboardingAfterRestore();
        jira.backdoor().project().updateProjectType(Long.valueOf(jira.backdoor().project().getProject(FecruTestData.JIRA_PROJECT).id), FishEyeUtil.SOFTWARE_TYPE);
        needsRestoreAfter = true;
    }
}
