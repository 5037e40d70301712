/*
 * Browser tests for the code review panel on issue JFEP-1. Two JUnit rules create reviews on two
 * FishEye/Crucible instances. Each test then binds the IssueReviewPanel page object and checks the
 * review rows it reads, or checks that the panel cannot be bound at all.
 */
package it.com.tormevex.jirafisheyeplugin.webdriver;

import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.jira.functest.framework.RerunIfFailed;
import com.atlassian.jira.functest.rule.RerunIfFailedRule;
import com.atlassian.jira.pageobjects.config.LoginAs;
import com.atlassian.jira.software.test.SoftwareTestHelper;
import com.atlassian.jira.software.test.licenses.TestJiraLicenses;
import com.atlassian.pageobjects.binder.PageBindingWaitException;
import com.atlassian.webdriver.testing.annotation.WindowSize;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.jirafisheyeplugin.util.WebdriverTestBase;
import it.com.tormevex.jirafisheyeplugin.util.fecru.FecruReviewsRule;
import it.com.tormevex.jirafisheyeplugin.util.pageobjects.IssueReviewPanel;
import it.com.tormevex.jirafisheyeplugin.util.pageobjects.ReviewItem;
import it.com.tormevex.jirafisheyeplugin.util.pageobjects.ReviewItem.ReviewItemMatcher;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static it.com.tormevex.jirafisheyeplugin.util.fecru.FecruTestData.FECRU1_URL;
import static it.com.tormevex.jirafisheyeplugin.util.fecru.FecruTestData.FECRU2_URL;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

public class IssueReviewPanelWebTest extends WebdriverTestBase {

    /**
     * reviews1 creates reviews on the first instance and reviews2 on the second, so each test
     * picks its instance by choosing the rule.
     */
    @Rule
    public FecruReviewsRule reviews1 = new FecruReviewsRule(FECRU1_URL);

    @Rule
    public FecruReviewsRule reviews2 = new FecruReviewsRule(FECRU2_URL);

    @Rule
    public RerunIfFailedRule rerunIfFailedRule = new RerunIfFailedRule();

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
    }

    @Test
    @WindowSize(width = 1600, height = 1200)
    public void shouldShowReviewList() throws Exception {
        // Review 1 mentions JFEP-1 only in its title, and review 2 only in its description, yet
        // both are expected on the panel.
        final String review1Title = "test JFEP-1", review1Description = "description";
        final String review1key = reviews1.createReviewForChangeset(review1Title, "CR", review1Description, "JFP-test1", "69b364639b83717ca2eca4a80f47de72d48ca328");
        // After the Approve action the panel should show review 1 as "UNDER REVIEW", while review
        // 2 is left untouched and stays "DRAFT".
        reviews1.fecru().changeReviewState(review1key, ReviewService.Action.Approve);

        final String review2Title = "test", review2Description = "description JFEP-1";
        final String review2key = reviews1.createReviewForChangeset(review2Title, "CR", review2Description, "JFP-test2", "8d6dbff6f5bc7be00310d297f318b54a021e0e03");

        final IssueReviewPanel panel = product.getPageBinder().navigateToAndBind(IssueReviewPanel.class, "JFEP-1");
        // Copying getReviews() into a list gives the matcher a fixed snapshot to check.
        final List<ReviewItem> reviewItems = ImmutableList.copyOf(panel.getReviews());

        // contains() also checks order, so review 1 must be listed before review 2.
        assertThat(reviewItems, contains(
                new ReviewItemMatcher(review1key, "UNDER REVIEW", review1Title, review1Description),
                new ReviewItemMatcher(review2key, "DRAFT", review2Title, review2Description)));
    }

    @Test
    @RerunIfFailed("JC-705")
    public void shouldShowFromMultipleInstances() throws Exception {
        // Reviews from the second instance reach the panel only through this extra application
        // link.
        applinks.createFecruApplink(FECRU2_URL);

        final String review1Title = "instance1 JFEP-1";
        final String review1key = reviews1.createReviewForChangeset(review1Title, "CR", "", "JFP-test1", "69b364639b83717ca2eca4a80f47de72d48ca328");
        final String review2Title = "instance2 JFEP-1";
        final String review2key = reviews2.createReviewForChangeset(review2Title, "CR", "", "JFP-test1", "69b364639b83717ca2eca4a80f47de72d48ca328");

        final IssueReviewPanel panel = product.getPageBinder().navigateToAndBind(IssueReviewPanel.class, "JFEP-1");
        final List<ReviewItem> reviewItems = ImmutableList.copyOf(panel.getReviews());

        // containsInAnyOrder is used because no order between the two instances is asserted; the
        // empty description is expected to read back as "".
        assertThat(reviewItems, containsInAnyOrder(
                new ReviewItemMatcher(review1key, "DRAFT", review1Title, ""),
                new ReviewItemMatcher(review2key, "DRAFT", review2Title, "")));
    }

    @Test
    @LoginAs(user = "alice")
    public void shouldBeHiddenFromUsersWithNoPermission() throws Exception {
        // Binding must time out with PageBindingWaitException for user alice, so the empty catch
        // is the passing path and fail() catches a successful bind.
        try {
            product.getPageBinder().navigateToAndBind(IssueReviewPanel.class, "JFEP-1");
            fail("Managed to bind the source page despite having no permission");
        } catch (PageBindingWaitException ignored) {
        }

        // Checking that the browser is still on the issue page shows the panel was missing, not
        // that navigation went elsewhere.
        assertThat(product.getTester().getDriver().getCurrentUrl(), containsString("/browse/JFEP-1"));
    }

    @Test
    public void shouldBeVisibleSoftwareUser() throws Exception {
        // Restores data under a commercial Software license and adds the developers group to
        // Software users before any link or review exists.
        restoreData.restoreWithLicense(TestJiraLicenses.VALID_SOFTWARE_COMMERCIAL);
        new SoftwareTestHelper(product.backdoor()).addDevelopersGroupToSoftwareUser();

        applinks.createFecruApplink(FECRU1_URL);

        reviews1.createReviewForChangeset("JFEP-1", "CR", "", "JFP-test1", "69b364639b83717ca2eca4a80f47de72d48ca328");

        // Logs in as admin explicitly after the restore.
        product.quickLogin("admin", "admin");
        final IssueReviewPanel panel = product.getPageBinder().navigateToAndBind(IssueReviewPanel.class, "JFEP-1");
        // Exactly one review, the one created above, must be listed.
        assertThat(panel.getReviews(), Matchers.iterableWithSize(1));
    }
}
