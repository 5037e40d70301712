/*
 * Drives the plug-in end to end through an ExampleHost. The host is started fresh for every test
 * from copies of the sample JSON files in a new temporary directory, so a test may edit its copy
 * without affecting the others. Most tests send text commands through host.run and match the text
 * that comes back. Others take components, modules or actions from the host and call them
 * directly, to reach behaviour that the licence gate hides. Edits to the copied fecru.json take
 * effect without restarting the host, and members that sit behind the gate are invoked by
 * reflection through callPastTheGate.
 */
package com.atlassian.jirafisheyeplugin;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Method;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.plugin.issuelink.IssueLinkRenderer;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel3;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.projectpanel.AbstractProjectTabPanel;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jirafisheyeplugin.config.PermissionChecker;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeRepositoryStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.RepositoryPathStore;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.perforce.PerforceManager;
import com.atlassian.jirafisheyeplugin.stash.Commit;
import com.atlassian.jirafisheyeplugin.stash.CommitSearchResults;
import com.atlassian.jirafisheyeplugin.stash.StashCommitService;
import com.atlassian.jirafisheyeplugin.web.admin.AssociateProjectRepositoryPath;
import com.atlassian.jirafisheyeplugin.web.admin.EditFishEyeConfiguration;

import examplehost.ActionCommands;
import examplehost.ExampleHost;
import examplehost.PerforceCommands;
import examplehost.TabPanelCommands;
import examplehost.Views;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

/**
 * Runs the plug-in's features as the example host runs them, against the FishEye/Crucible replacement
 * serving a copy of the sample data.
 */
public class ExampleHostTest
{
    /**
     * The temporary directory for this test, holding the host, FishEye/Crucible and Stash data
     * files; tests edit these copies in place.
     */
    private Path data;
    /**
     * The host is built from the copied host.json and stopped after each test.
     */
    private ExampleHost host;

    @Before
    public void startHost() throws IOException
    {
        data = Files.createTempDirectory("host");
        Files.copy(Paths.get("stubs/data/host.json"), data.resolve("host.json"));
        Files.copy(Paths.get("stubs/data/fecru.json"), data.resolve("fecru.json"));
        Files.copy(Paths.get("stubs/data/stash.json"), data.resolve("stash.json"));
        // Binding port 0 lets the operating system pick a free port. The socket is closed as the
        // try block ends, before the host starts, and the number is published as a system property
        // that the expected URLs below read back.
        try (ServerSocket socket = new ServerSocket(0))
        {
            System.setProperty("fecru.port", String.valueOf(socket.getLocalPort()));
        }
        // Same for the Stash port, through a second socket.
        try (ServerSocket socket = new ServerSocket(0))
        {
            System.setProperty("stash.port", String.valueOf(socket.getLocalPort()));
        }
        // The host is built only after both properties are set, so anything that reads them while
        // the host starts up sees the chosen ports.
        host = new ExampleHost(data.resolve("host.json").toFile());
    }

    @After
    public void stopHost()
    {
        // This runs after each test, whether it passed or failed, so every test begins with a
        // fresh host.
        host.stop();
    }

    @Test
    public void codeCommittedPassesOnlyForAnIssueThatAChangesetNames()
    {
        // A condition's answer is the plain word pass or fail for the given issue key.
        assertThat(host.run("condition codecommitted-condition JFEP-2"), is("pass"));
        assertThat(host.run("condition codecommitted-condition JFEP-3"), is("fail"));
    }

    @Test
    public void reviewsCompletePassesOnceTheOpenReviewIsClosed() throws IOException
    {
        // The check fails at first; once the copied data is edited, the same command passes
        // without a restart.
        assertThat(host.run("condition reviewscomplete-condition JFEP-1"), is("fail"));
        final File fecru = data.resolve("fecru.json").toFile();
        // This is a plain text replace on the raw JSON, so it matches only that exact spacing, and
        // it changes every review in the Review state.
        Files.write(fecru.toPath(), new String(Files.readAllBytes(fecru.toPath()), StandardCharsets.UTF_8)
                .replace("\"state\": \"Review\"", "\"state\": \"Closed\"").getBytes(StandardCharsets.UTF_8));
        assertThat(host.run("condition reviewscomplete-condition JFEP-1"), is("pass"));
    }

    @Test
    public void unreviewedCodeFailsWhileAChangesetOfTheIssueHasNoReview()
    {
        assertThat(host.run("condition unreviewedcode-condition JFEP-2"), is("fail"));
        assertThat(host.run("condition unreviewedcode-condition JFEP-1"), is("pass"));
    }

    @Test
    public void addingAnApplicationLinkStoresTheServersInstance()
    {
        // The URL uses the port chosen in startHost. The answer describes the stored instance,
        // including its Crucible flags and its repository list.
        final String shown = host.run("applink add FECRU2 http://127.0.0.1:" + System.getProperty("fecru.port") + "/fecru");
        assertThat(shown, containsString("FishEye instance FECRU2"));
        assertThat(shown, containsString("crucible=true, crucible standalone=false, repositories=[JFP-test1, JFP-test2]"));
    }
    @Test
    public void anEntityLinkMapsTheProjectUntilItIsRemoved()
    {
        // the upgraded legacy link maps JFEP too; its entity link goes first
        assertThat(host.run("entitylink delete JFEP 0f1e2d3c-4b5a-4697-8a7b-6c5d4e3f2a1b repository JFP-test1"),
                is("JFEP is not mapped to a FishEye repository"));
        // The legacy link was deleted first, so adding this link maps the project and deleting the
        // same link leaves it unmapped again.
        assertThat(host.run("entitylink add JFEP FECRU1 repository JFP-test1"), is("JFEP is mapped to a FishEye repository"));
        assertThat(host.run("entitylink delete JFEP FECRU1 repository JFP-test1"), is("JFEP is not mapped to a FishEye repository"));
        // A project entity link answers with the ids of the Jira projects that are mapped to the
        // Crucible project.
        assertThat(host.run("entitylink add JFEP FECRU1 project CR"), is("Jira projects mapped to Crucible project CR: [10000]"));
    }

    @Test
    public void aChangedLinkIdKeepsTheInstanceUnderTheNewId()
    {
        // Relinking under a new id keeps the instance name FECRU1 and reports the new id.
        assertThat(host.run("applink relink FECRU1 4b4e2c1a-0000-0000-0000-000000000001"),
                containsString("FishEye instance FECRU1 (id 4b4e2c1a-0000-0000-0000-000000000001)"));
    }

    /** Puts the p4 replacement beside the data file, where the sample configuration's executable is. */
    private Path copyP4Replacement() throws IOException
    {
        // COPY_ATTRIBUTES asks for the file's attributes to be copied too, which on POSIX systems
        // include its permissions, so the copy stays runnable.
        Files.copy(Paths.get("stubs/data/p4"), data.resolve("p4"), StandardCopyOption.COPY_ATTRIBUTES);
        // Only the path of the jobs file beside it is computed here; the file itself need not
        // exist yet.
        return data.resolve("p4.jobs");
    }

    @Test
    public void anUpdateOfAnIssueWithTheJobFieldSetMakesItsJobAndADeleteRemovesIt() throws IOException
    {
        final Path jobs = copyP4Replacement();
        // An update event makes the job and the answer lists the jobs; the jobs file then holds
        // exactly that key, and a delete event empties the list.
        assertThat(host.run("event updated JFEP-2"), containsString("p4 jobs: [JFEP-2]"));
        assertThat(Files.readAllLines(jobs), is(Arrays.asList("JFEP-2")));
        assertThat(host.run("event deleted JFEP-2"), containsString("p4 jobs: []"));
    }

    @Test
    public void theJobFieldOnceSetLinksToTheJobItMade() throws IOException
    {
        copyP4Replacement();
        // The link goes to the fixed port 8081, not to either port chosen in startHost, and the
        // job list follows on a second line.
        assertThat(host.run("jobfield JFEP-1 true"), is("p4 job: <a class=\"p4-job\" href=\"http://127.0.0.1:8081/jobs/JFEP-1\">JFEP-1</a>\n"
                + "p4 jobs: [JFEP-1]"));
    }

    @Test
    public void anExecutableInsideTheHostsHomeFailsTheSecurityCheck()
    {
        // The sample configuration passes. Pointing the executable at a path under home, written
        // with a .. segment, fails the check and installs no job listener.
        assertThat(host.run("p4config"), containsString("valid: true; job listener installed: true"));
        assertThat(host.run("p4config executable=" + data.resolve("home/../home/bin/p4")),
                containsString("valid: false; job listener installed: false"));
    }

    @Test
    public void theCreateJobFunctionIsGatedByTheLicenceAndPastTheGateMakesTheJob() throws IOException
    {
        final Path jobs = copyP4Replacement();
        // Run through the workflow, the gated function makes no job; calling the manager directly
        // below does make one.
        assertThat(host.run("transition JFEP-2 Start Progress"), is("JFEP-2: status In Progress; p4 jobs: []"));
        final PerforceManager perforceManager = host.getComponent(PerforceManager.class);
        final Issue issue = host.getComponent(IssueManager.class).getIssueObject("JFEP-2");
        assertThat(perforceManager.requiresJob(issue), is(true));
        // Called directly, the manager writes the job's key to the jobs file.
        perforceManager.createJob(issue);
        assertThat(Files.readAllLines(jobs), is(Arrays.asList("JFEP-2")));
    }

    @Test
    public void theProjectOperationsAreGatedByTheLicenceAndPastTheGateShowTheConfiguration()
    {
        // Both project operations are hidden when reached through the host; getHtml is called
        // directly below to render one anyway.
        assertThat(host.run("operations JFEP"), is("associate-path-operation: hidden\nassociate-perforce-operation: hidden"));
        final Project project = host.getComponent(ProjectManager.class).getProjectObjByKey("JFEP");
        final ApplicationUser user = host.getComponent(JiraAuthenticationContext.class).getLoggedInUser();
        // The rendered configuration shows the Perforce server and user from the sample data.
        assertThat(PerforceCommands.projectOperation(host, "associate-perforce-operation").getHtml(project, user),
                containsString("Perforce server 127.0.0.1:1666 (user admin)"));
    }

    @Test
    public void tabsOfIssuesAndProjectsAreHiddenAsTheLicenceRefuses()
    {
        // Each of the four tab panels answers hidden when it is reached through the host.
        assertThat(host.run("issuetab fisheye-issuepanel JFEP-2"), is("hidden"));
        assertThat(host.run("issuetab crucible-issuepanel JFEP-1"), is("hidden"));
        assertThat(host.run("projecttab fisheye-projectpanel JFEP mode=all"), is("hidden"));
        assertThat(host.run("projecttab crucible-projectpanel JFEP mode=byissue"), is("hidden"));
    }

    @Test
    public void issueSourceTabListsTheChangesetsThatNameTheIssueWithTheirReviewsAndACreateReviewForm()
    {
        // The panel module is called directly, which skips the gate that hides it in the test
        // above.
        final AbstractIssueTabPanel3 panel = TabPanelCommands.module(host, "fisheye-issuepanel");
        final String html = TabPanelCommands.render(panel.getActions(new GetActionsRequest(issue("JFEP-1"), null, false)));
        // The changeset id appears as the text of a link.
        assertThat(html, containsString(">8d6dbff6f5bc</a>"));
        // the upgraded legacy instance links JFEP to JFP-test1 alone
        assertThat(html, not(containsString("5263c6d2fd32")));
        assertThat(html, not(containsString("69b364639b83")));
        assertThat(html, containsString("<a class=\"review-key\" href=\"http://localhost:" + System.getProperty("fecru.port") + "/fecru/cru/CR-1\">CR-1</a>"));
        assertThat(html, containsString("<form class=\"create-review-form\""));
        // The form is prefilled with the issue key and its summary, the same summary that the
        // project reviews row shows.
        assertThat(html, containsString("value=\"JFEP-1: Keep the settings\""));
    }

    @Test
    public void issueReviewsTabListsTheReviewsThatNameTheIssueByNumber() throws IOException
    {
        // Two reviews are inserted ahead of CR-1: CR-10, which names JFEP-1 only in its title, and
        // CR-2, which lists JFEP-1 among its linked issues.
        editFecruData(json -> json.replace("\"reviews\": [", "\"reviews\": ["
                + "{\"id\": \"CR-10\", \"project\": \"CR\", \"title\": \"Tidy JFEP-1\", \"description\": \"\", \"state\": \"Draft\", \"linkedIssues\": [], \"changesets\": []},"
                + "{\"id\": \"CR-2\", \"project\": \"CR\", \"title\": \"More\", \"description\": \"\", \"state\": \"Review\", \"linkedIssues\": [\"JFEP-1\"], \"changesets\": []},"));
        final AbstractIssueTabPanel3 panel = TabPanelCommands.module(host, "crucible-issuepanel");
        final String html = TabPanelCommands.render(panel.getActions(new GetActionsRequest(issue("JFEP-1"), null, false)));
        final int first = html.indexOf(">CR-1<");
        // All three keys must appear, in the order CR-1, CR-2, CR-10. Sorting them as text would
        // put CR-10 before CR-2, and a key that is missing gives an indexOf of -1, which fails the
        // comparison.
        assertThat(first >= 0 && first < html.indexOf(">CR-2<") && html.indexOf(">CR-2<") < html.indexOf(">CR-10<"), is(true));
        // CR-10 is in the Draft state, which is shown as an upper-case lozenge.
        assertThat(html, containsString("<span class=\"aui-lozenge\">DRAFT</span>"));
    }

    @Test
    public void projectSourceTabListsItsChangesetsWithStatisticsAndCharts() throws IOException
    {
        // Every date that starts with 2026-11- is moved into the current month, whenever the test
        // runs.
        editFecruData(json -> json.replace("\"2026-11-", "\"" + YearMonth.now() + "-"));
        final AbstractProjectTabPanel panel = TabPanelCommands.module(host, "fisheye-projectpanel");
        // The mode is set through a static helper before the panel renders.
        TabPanelCommands.setMode("all");
        final String html = panel.getHtml(TabPanelCommands.browseContext(host, "JFEP"));
        assertThat(html, containsString("<div class=\"changeset-listing\">"));
        assertThat(html, containsString(">69b364639b83</a>"));
        assertThat(html, containsString(">CR-1</a>"));
        // The HTML refers to the chart image by a generated file name; the first match is fetched
        // through the host's chart command and written to a file.
        final Matcher chart = Pattern.compile("filename=(jfp-chart-[^\"]+\\.png)").matcher(html);
        assertThat(chart.find(), is(true));
        final Path png = data.resolve("chart.png");
        assertThat(host.run("chart " + chart.group(1) + " " + png), containsString("wrote " + png));
        // A PNG signature holds the ASCII letters PNG at offsets 1 to 3, so this confirms that the
        // written file is a PNG.
        assertThat(Arrays.copyOfRange(Files.readAllBytes(png), 1, 4), is("PNG".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void projectReviewsTabGroupsOpenReviewsByIssue() throws IOException
    {
        editFecruData(json -> json.replace("\"2026-11-", "\"" + YearMonth.now() + "-"));
        final AbstractProjectTabPanel panel = TabPanelCommands.module(host, "crucible-projectpanel");
        TabPanelCommands.setMode("byissue");
        final String html = panel.getHtml(TabPanelCommands.browseContext(host, "JFEP"));
        assertThat(html, containsString("<div class=\"review-listing\">"));
        // Runs of whitespace are collapsed to single spaces first, so the match ignores the
        // template's line breaks and indentation. The row gives the issue, its review count and
        // its summary.
        assertThat(html.replaceAll("\\s+", " "), containsString(">JFEP-1</a></td> <td>1 reviews</td> <td>Keep the settings</td>"));
    }

    private MutableIssue issue(String key)
    {
        return host.getComponent(IssueManager.class).getIssueObject(key);
    }

    private void editFecruData(UnaryOperator<String> edit) throws IOException
    {
        // Reads the whole file as UTF-8, passes the raw JSON text to the edit and writes the
        // result back over the copy.
        final Path fecru = data.resolve("fecru.json");
        Files.write(fecru, edit.apply(new String(Files.readAllBytes(fecru), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startingThePluginUpgradesTheLegacyInstanceAndTheWorkflows()
    {
        // The applinks answer shows the legacy instance as converted at startup: its link id, URL,
        // authentication, properties and entity links.
        final String links = host.run("applinks");
        assertThat(links, containsString("(id 0f1e2d3c-4b5a-4697-8a7b-6c5d4e3f2a1b) at http://localhost:" + System.getProperty("fecru.port")
                + "/fecru, authentication BasicAuthenticationProvider as admin"));
        assertThat(links, containsString("fisheye.api.socket.timeout=20000, fisheye.charset=UTF-8, fisheye.crucible.enabled=ENABLED"));
        assertThat(links, containsString("entity links [JFEP -> repository JFP-test1, JFEP -> project CR]"));
        // Both the repository and the Crucible project are mapped to project id 10000.
        assertThat(links, allOf(containsString("fisheye.rep.JFP-test1.projects=10000"), containsString("fisheye.crucible.CR.projects=10000")));
        final String workflows = host.run("workflows");
        // The workflows answer lists each transition with its conditions and post-functions, given
        // by class name.
        assertThat(workflows, containsString("legacy / Resolve Issue: conditions [com.atlassian.jirafisheyeplugin.domain.workflow.condition."
                + "CodeCommittedCondition, com.atlassian.jirafisheyeplugin.domain.workflow.condition.UnreviewedCodeCondition]"));
        assertThat(workflows, containsString("legacy-p4 / Start Progress: conditions [], post-functions [com.atlassian.jirafisheyeplugin."
                + "perforce.workflow.CreateJobFunction, com.atlassian.jira.workflow.function.issue.IssueReindexFunction]"));
    }

    /** Calls a member of an object the host made, one that runs after the licence gate. */
    private static Object callPastTheGate(Object target, String name, Object... arguments) throws Exception
    {
        // Walks from the object's own class up through its superclasses, so a method declared
        // anywhere in the chain is found. getDeclaredMethods also returns private and protected
        // members, which getMethods would not.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
        {
            for (Method method : type.getDeclaredMethods())
            {
                // Parameter types are not compared, so among overloads with the same number of
                // parameters the first one found in getDeclaredMethods' unspecified order is used.
                if (method.getName().equals(name) && method.getParameterCount() == arguments.length)
                {
                    // This is needed to call a private or protected member; without it, invoke
                    // throws IllegalAccessException.
                    method.setAccessible(true);
                    // An exception thrown by the method reaches the caller wrapped in an
                    // InvocationTargetException.
                    return method.invoke(target, arguments);
                }
            }
        }
        // Reached when no class in the chain declares a method with that name and number of
        // parameters.
        throw new NoSuchMethodException(name);
    }

    @Test
    public void theAdminPagesAreGatedByTheLicence()
    {
        // Each request is an action name, some with a !default suffix or a parameter. Every one
        // must answer unlicensed and render the unlicensed block.
        for (String request : Arrays.asList("ViewFishEyeConfig", "EditFishEyeConfig!default", "AssociateProjectRepositoryPath!default projectId=10000"))
        {
            final String shown = host.run("action " + request);
            assertThat(shown, containsString("result: unlicensed"));
            assertThat(shown, containsString("<div id=\"unlicensed-project-type\">"));
        }
    }

    @Test
    public void pastTheGateTheSettingsFormRejectsANegativeNumberAndStoresAValidOne() throws Exception
    {
        // Two separate action instances are used, so errors from the rejected value cannot carry
        // over into the stored case.
        final EditFishEyeConfiguration rejected = (EditFishEyeConfiguration) ActionCommands.action(host, "EditFishEyeConfig");
        rejected.setMaxChangesetsIssue("-4");
        // validateFields is reached by reflection; it records errors on the action, keyed by
        // setting name, rather than throwing.
        callPastTheGate(rejected, "validateFields");
        assertThat(rejected.getErrors().get("fisheye.display.issue.maxchangesets"), is("Please enter a number of 0 or more."));
        final EditFishEyeConfiguration stored = (EditFishEyeConfiguration) ActionCommands.action(host, "EditFishEyeConfig");
        stored.setMaxChangesetsIssue("25");
        // The stored case is marked as submitted; storeChanged then answers none, and the new
        // value reads back through FishEyeConfig.
        stored.setSubmitted(true);
        callPastTheGate(stored, "validateFields");
        assertThat(callPastTheGate(stored, "storeChanged"), is("none"));
        assertThat(host.getComponent(FishEyeConfig.class).getMaxIssueChangeSets(), is(25));
    }

    @Test
    public void pastTheGateTheSettingsPageListsTheSettingsAndTheInstances()
    {
        // The view template is rendered directly with the action as its context, which skips the
        // gate.
        final String shown = Views.render("templates/admin/view-config.vm",
                Collections.singletonMap("action", ActionCommands.action(host, "ViewFishEyeConfig")));
        assertThat(shown, containsString("<th>Changesets shown on an issue</th><td>"));
        assertThat(shown, containsString("<td>FECRU1</td>"));
        assertThat(shown, containsString("JFP-test1, JFP-test2"));
    }

    @Test
    public void pastTheGateTheRefreshFetchesTheRepositoryListAgain() throws Exception
    {
        final Path fecru = data.resolve("fecru.json");
        Files.write(fecru, new String(Files.readAllBytes(fecru), StandardCharsets.UTF_8)
                .replace("\"name\": \"JFP-test2\"", "\"name\": \"JFP-test3\"").getBytes(StandardCharsets.UTF_8));
        // After JFP-test2 is renamed in the data, the refresh fetches the list again and the
        // instance's second stored repository carries the new name.
        callPastTheGate(ActionCommands.action(host, "ViewFishEyeConfig"), "refreshRepositoryList");
        final FishEyeInstance instance = host.getComponent(FishEyeInstanceStore.class).getAllFishEyeInstances().get(0);
        assertThat(host.getComponent(FishEyeRepositoryStore.class).getRepositoriesForInstance(instance.getApplicationId()).get(1).getName(),
                is("JFP-test3"));
    }

    @Test
    public void pastTheGateTheAssociationStoresTheProjectsRepositoryPath() throws Exception
    {
        final AssociateProjectRepositoryPath action = (AssociateProjectRepositoryPath) ActionCommands.action(host, "AssociateProjectRepositoryPath");
        action.setRepository("JFP-test1");
        action.setPath("src/main");
        // storePath takes the project and answers success; the store then returns the path when
        // looked up by project key.
        assertThat(callPastTheGate(action, "storePath", host.getComponent(ProjectManager.class).getProjectObjByKey("JFEP")), is("success"));
        assertThat(host.getComponent(RepositoryPathStore.class).getRepositoryPath("JFEP").getPath(), is("src/main"));
    }

    @Test
    public void commitCommandsMoveTheIssueLogWorkAndNameTheirErrors()
    {
        // The transition name START-progress matches Start Progress despite its case and the
        // hyphen. The 1h of work is logged as 60m, and the remaining word becomes the work log
        // comment.
        assertThat(host.run("commit JFEP-3 #transition START-progress #log-work 1h parser"),
                is("answer: {\"errors\":[]}\nJFEP-3: status In Progress; work log [admin logged 60m (parser)]"));
        // An unknown transition comes back as an error entry that names the command, the issue and
        // the reason.
        assertThat(host.run("commit JFEP-3 #transition reopen"), containsString(
                "{\"command\":\"transition\",\"issueKey\":\"JFEP-3\",\"message\":\"No workflow action of the issue is named 'reopen'.\"}"));
    }

    @Test
    public void stashCommitsOfAnIssueComeFromTheServerWithAbsoluteLinks()
    {
        // Through the host the Stash commits are withheld; the commit service is then called
        // directly.
        assertThat(host.run("links JFEP-2"), is("Stash commits: not shown, Jira Software is not licensed here"));
        final CommitSearchResults results = host.getComponent(StashCommitService.class).findCommits(issue("JFEP-2"));
        assertThat(results.getCommits().size(), is(2));
        final Commit merge = results.getCommits().get(0);
        assertThat(merge.isMerge(), is(true));
        // The first change of the merge links absolutely to the commit and the file, on the Stash
        // port chosen in startHost.
        assertThat(merge.getChanges().getItems().get(0).getAbsoluteUrl(), is("http://127.0.0.1:" + System.getProperty("stash.port")
                + "/stash/projects/JFEP/repos/plugin/commits/a7e9d0c1b2f34e5d6c7b8a9f0e1d2c3b4a596877#src/Parser.java"));
        final AbstractIssueTabPanel3 panel = TabPanelCommands.module(host, "fisheye-issuepanel");
        // The source tab shows the Stash commit by the first seven characters of its id.
        assertThat(TabPanelCommands.render(panel.getActions(new GetActionsRequest(issue("JFEP-2"), null, false))),
                containsString(">a7e9d0c</a>"));
    }

    @Test
    public void aReviewLinkIsHiddenByTheLicenceAndPastTheGateShowsTheReview()
    {
        // Through the host the review link is hidden; the renderer is called directly below.
        assertThat(host.run("links JFEP-1"), containsString("Crucible review CR-1: (hidden)"));
        final MutableIssue issue = issue("JFEP-1");
        // The logged-in user holds version-control permission for the issue, so permissions are
        // not what hides the link.
        assertThat(host.getComponent(PermissionChecker.class).hasVersionControlPermissions(issue,
                host.getComponent(JiraAuthenticationContext.class).getLoggedInUser()), is(true));
        // The link is built by hand rather than fetched; the renderer's initial context for it
        // fills the initial-view template, whose title links to the given URL.
        final RemoteIssueLink link = new RemoteIssueLinkBuilder().issueId(issue.getId()).title("CR-1").summary("JFEP-1: settings")
                .statusName("Review").url("http://127.0.0.1/fecru/cru/CR-1").build();
        final IssueLinkRenderer renderer = (IssueLinkRenderer) host.getModule("crucibleIssueLinkRenderer");
        assertThat(Views.render(host.getResourceLocation("crucibleIssueLinkRenderer", "initial-view"),
                renderer.getInitialContext(link, Collections.<String, Object>emptyMap())),
                containsString("<a class=\"link-title\" href=\"http://127.0.0.1/fecru/cru/CR-1\">CR-1</a>"));
    }
}
