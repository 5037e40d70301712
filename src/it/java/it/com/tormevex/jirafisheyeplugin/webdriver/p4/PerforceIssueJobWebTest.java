/*
 * Web tests for the plugin's p4 job checkbox custom field and how it drives jobs in the P4 stub.
 * setUp saves a P4 configuration that points at the stub script, creates a project with one issue,
 * and adds a job checkbox custom field to the default issue screen, keeping its numeric id. The
 * tests set that field through the REST backdoor, run workflow transitions through
 * TransitionsClient, and then check the stub with jobExists for the issue key, or search by JQL on
 * the field. tearDown deletes the stub's jobs file, the issue and project, the P4 configuration
 * and the custom field.
 */
package it.com.tormevex.jirafisheyeplugin.webdriver.p4;

import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.CustomFieldsControl;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueTransitionsMeta;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.SearchRequest;
import com.atlassian.jira.testkit.client.restclient.SearchResult;
import com.atlassian.jira.testkit.client.restclient.TransitionsClient;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import it.com.tormevex.jirafisheyeplugin.util.P4Stub;
import it.com.tormevex.jirafisheyeplugin.util.WebdriverTestBase;
import it.com.tormevex.jirafisheyeplugin.util.control.FisheyeJiraPluginScreensControl;
import it.com.tormevex.jirafisheyeplugin.util.data.PerforceConfigStrategy;
import it.com.tormevex.jirafisheyeplugin.util.fecru.SetupP4StubRule;
import it.com.tormevex.jirafisheyeplugin.util.pageobjects.p4.EditP4ConfigPanel;
import it.com.tormevex.jirafisheyeplugin.util.pageobjects.p4.ViewP4ConfigPanel;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class PerforceIssueJobWebTest extends WebdriverTestBase
{

    /**
     * Pulls the numeric id out of a field key; for example, "customfield_10100" gives group 1 =
     * "10100".
     */
    private static final Pattern CUSTOM_FIELD_PATTERN = Pattern.compile("customfield_(\\d+)");
    private static final String PROJECT_KEY = "JFPP";
    private static final String JOB_CHECKBOX_KEY_TYPE = "com.atlassian.jirafisheyeplugin:jobcheckbox";
    private static final String JOB_CHECKBOX_KEY_SEARCHER = "com.atlassian.jirafisheyeplugin:jobsearcher";
    private static final String PROJECT_NAME = "Jira Fisheye P4";
    /**
     * JQL template filled with the field id and a checkbox value; for id 10100 and true it gives
     * cf[10100] ~ 'true'.
     */
    private static final String P4_JOB_JQL = "cf[%d] ~ '%s'";
    /**
     * Maps a search-result issue to its key so that result sets can be compared as key
     * collections.
     */
    private static final Function<Issue, String> ISSUE_TO_KEY = new Function<Issue, String>()
    {
        @Override
        public String apply(Issue issue)
        {
            return issue.key;
        }
    };
    @Rule
    public SetupP4StubRule setupP4StubRule = new SetupP4StubRule();
    private String p4Path;
    private P4Stub p4Stub;
    private String issueKey;
    private long customFieldId;


    @Override
    @Before
    public void setUp() throws Exception
    {
        super.setUp();
        p4Stub = setupP4StubRule.p4Stub();
        p4Path = p4Stub.extractScriptPath();
        // Configuration comes first, then the issue, then the field. The field must exist before
        // tests set it, and the issue key is what jobExists looks up.
        configureP4();
        createIssue();
        createP4CustomField();
    }

    private void createP4CustomField()
    {
        CustomFieldsControl customFieldsControl = product.backdoor().customFields();
        // Field type and searcher keys refer to the plugin's job checkbox. The returned key has
        // the form "customfield_<id>".
        String customField = customFieldsControl.createCustomField("p4 job", null, JOB_CHECKBOX_KEY_TYPE, JOB_CHECKBOX_KEY_SEARCHER);

        FisheyeJiraPluginScreensControl screensControl = new FisheyeJiraPluginScreensControl(product.environmentData());
        // The field is added to the default issue screen, which makes it part of the issue's
        // fields.
        screensControl.addFieldToDefaultIssueScreen(customField);

        Matcher fieldMatcher = CUSTOM_FIELD_PATTERN.matcher(customField);
        // A key that does not fit the pattern fails the test here, before customFieldId is parsed.
        Assert.assertTrue("Could not create custom field for p4 job", fieldMatcher.matches());
        customFieldId = Long.parseLong(fieldMatcher.group(1));
    }

    private void clearP4CustomField()
    {
        // Rebuilds the field key from the stored id, giving the same form createCustomField
        // returned.
        product.backdoor().customFields().deleteCustomField(String.format("customfield_%d", customFieldId));
    }

    private void configureP4()
    {
        ViewP4ConfigPanel perforceConfigPanel = product.getPageBinder().navigateToAndBind(ViewP4ConfigPanel.class);
        EditP4ConfigPanel editP4ConfigPanel = perforceConfigPanel.editConfiguration();
        editP4ConfigPanel.applyPerforceConfiguration(new PerforceConfigStrategy(p4Path));
        editP4ConfigPanel.update();
    }

    private void clearP4Config()
    {

        product.getPageBinder().navigateToAndBind(ViewP4ConfigPanel.class).deleteDefaultConfig().deleteConfig();
    }

    private void createIssue()
    {
        product.backdoor().project().addProject(PROJECT_NAME, PROJECT_KEY, "admin");
        IssueCreateResponse issue = product.backdoor().issues().createIssue(PROJECT_KEY, "P4 ISSUE");
        issueKey = issue.key();
    }

    private void clearIssue()
    {
        // The issue is deleted before its project.
        product.backdoor().issues().deleteIssue(issueKey, true);
        product.backdoor().project().deleteProject(PROJECT_KEY);
    }

    @After
    public void tearDown() throws Exception
    {
        // The stub's jobs file is cleared first so that jobs created by one test cannot affect
        // jobExists in the next.
        p4Stub.deleteP4JobsFile();
        clearIssue();
        clearP4Config();
        clearP4CustomField();
    }


    @Test
    public void testCreateP4JobDisabledCheckbox() throws Exception
    {
        boolean jobExistsBeforeTransition = p4Stub.jobExists(issueKey);

        // The checkbox is never set here, so the transition alone must not produce a job.
        Assert.assertFalse("P4 job should not exist before transition", jobExistsBeforeTransition);
        transitionIssue(issueKey, "Start Progress");
        boolean jobExistsAfterTransition = p4Stub.jobExists(issueKey);
        Assert.assertFalse("P4 create job disabled, p4 job should not exist", jobExistsAfterTransition);
    }

    @Test
    public void testCreateP4JobEnabledCheckbox() throws Exception
    {
        boolean jobExistsBeforeTransition = p4Stub.jobExists(issueKey);
        transitionIssue(issueKey, "Start Progress");
        // The field is set to true only after the transition, and the job check comes after this
        // update. The test therefore requires the job to exist once the field is true.
        IssueFields issueFields = new IssueFields().customField(customFieldId, Boolean.TRUE.toString());
        product.backdoor().issues().setIssueFields(issueKey, issueFields);
        boolean jobExistsAfterTransition = p4Stub.jobExists(issueKey);

        Assert.assertFalse("P4 job should not exist before transition", jobExistsBeforeTransition);
        Assert.assertTrue("P4 create job enabled, p4 job should exist", jobExistsAfterTransition);
    }

    @Test
    public void testDeleteP4JobDisabledCheckbox() throws Exception
    {
        // Setting the field to true must create the job, which jobExistsBeforeTransition confirms
        // below.
        IssueFields issueFields = new IssueFields().customField(customFieldId, Boolean.TRUE.toString());
        product.backdoor().issues().setIssueFields(issueKey, issueFields);

        boolean jobExistsBeforeTransition = p4Stub.jobExists(issueKey);
        // Turning the field off and then transitioning must leave no job for the issue.
        issueFields = new IssueFields().customField(customFieldId, Boolean.FALSE.toString());
        product.backdoor().issues().setIssueFields(issueKey, issueFields);
        transitionIssue(issueKey, "Start Progress");
        boolean jobExistsAfterTransition = p4Stub.jobExists(issueKey);

        Assert.assertTrue("P4 job should exist before transition", jobExistsBeforeTransition);
        Assert.assertFalse("P4 create job disabled, p4 job should be deleted", jobExistsAfterTransition);
    }

    @Test
    public void testSearchIssuesWithP4JobShouldHaveP4JobExists()
    {
        //given two issue, one with p4 enabled, second with p4 disabled
        IssueCreateResponse notP4Issue = product.backdoor().issues().createIssue(PROJECT_KEY, "P4 ISSUE");
        IssueFields issueFields = new IssueFields().customField(customFieldId, Boolean.TRUE.toString());
        product.backdoor().issues().setIssueFields(issueKey, issueFields);

        //when searching for p4 enabled issues
        SearchRequest searchRequest = new SearchRequest().jql(String.format(P4_JOB_JQL, customFieldId, Boolean.TRUE.toString()));
        SearchResult search = product.backdoor().search().getSearch(searchRequest);
        Collection<String> issueKeysWithP4Enabled = Collections2.transform(search.issues, ISSUE_TO_KEY);

        //when searching for p4 disabled issues
        searchRequest = new SearchRequest().jql(String.format(P4_JOB_JQL, customFieldId, Boolean.FALSE.toString()));
        search = product.backdoor().search().getSearch(searchRequest);
        Collection<String> issueKeysWithP4Disabled = Collections2.transform(search.issues, ISSUE_TO_KEY);

        //then
        Assert.assertThat("Query with p4 enabled must return issue with p4", issueKeysWithP4Enabled, Matchers.contains(issueKey));
        Assert.assertThat("Query with p4 enabled must not return issue without p4", issueKeysWithP4Enabled, Matchers.not(Matchers.contains(notP4Issue.key())));

        Assert.assertThat("Query with p4 disabled must not return issue with p4", issueKeysWithP4Disabled, Matchers.not(Matchers.contains(issueKey)));
        // Likewise, the disabled search must return only notP4Issue.
        Assert.assertThat("Query with p4 disabled must return issue without p4", issueKeysWithP4Disabled, Matchers.contains(notP4Issue.key()));

        // Deleted here because tearDown removes only the issue created in setUp.
        product.backdoor().issues().deleteIssue(notP4Issue.key(), true);
    }


    /**
     * Loads the transitions currently open to the issue, picks one by name and posts it by id. It
     * returns the raw response without checking it.
     */
    private Response transitionIssue(String issueKey, String transitionName)
    {
        TransitionsClient transitionsClient = new TransitionsClient(
                product.environmentData());

        IssueUpdateRequest issueUpdateRequest = new IssueUpdateRequest();
        IssueTransitionsMeta issueTransitionsMeta = transitionsClient.get(issueKey);
        IssueTransitionsMeta.Transition transition = getTransitionByName(issueTransitionsMeta.transitions, transitionName);
        issueUpdateRequest.transition(ResourceRef.withId(String.valueOf(transition.id)));
        return transitionsClient.postResponse(issueKey, issueUpdateRequest);
    }

    /**
     * Keeps the transitions whose whole name matches transitionName as a regular expression;
     * "Start Progress" has no metacharacters, so it matches that name literally. Zero matches or
     * more than one raise NotFoundException, whose message lists the available transitions.
     */
    private IssueTransitionsMeta.Transition getTransitionByName(final List<IssueTransitionsMeta.Transition> transitions, final String transitionName)
    {
        List<IssueTransitionsMeta.Transition> filter = Lists.newArrayList(
                Collections2.filter(
                        transitions,
                        new Predicate<IssueTransitionsMeta.Transition>()
                        {
                            @Override
                            public boolean apply(IssueTransitionsMeta.Transition input)
                            {
                                return input.name.matches(transitionName);
                            }
                        }));

        if (filter.size() == 1)
        {
            return filter.get(0);
        }
        throw new NotFoundException(String.format("Could not find transition matching string: %s from list %s", transitionName, transitions));
    }


}
