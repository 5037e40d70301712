package com.atlassian.jirafisheyeplugin;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jirafisheyeplugin.perforce.PerforceManager;

import examplehost.ExampleHost;
import examplehost.PerforceCommands;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;

/**
 * Runs the plug-in's jobs as the example host runs them, against the FishEye/Crucible replacement
 * serving a copy of the sample data.
 */
public class PluginJobsTest
{
    private Path data;
    private ExampleHost host;

    @Before
    public void startHost() throws IOException
    {
        data = Files.createTempDirectory("host");
        Files.copy(Paths.get("stubs/data/host.json"), data.resolve("host.json"));
        Files.copy(Paths.get("stubs/data/fecru.json"), data.resolve("fecru.json"));
        try (ServerSocket socket = new ServerSocket(0))
        {
            System.setProperty("fecru.port", String.valueOf(socket.getLocalPort()));
        }
        host = new ExampleHost(data.resolve("host.json").toFile());
    }

    @After
    public void stopHost()
    {
        host.stop();
    }

    @Test
    public void codeCommittedPassesOnlyForAnIssueThatAChangesetNames()
    {
        assertThat(host.run("condition codecommitted-condition JFEP-2"), is("pass"));
        assertThat(host.run("condition codecommitted-condition JFEP-3"), is("fail"));
    }

    @Test
    public void reviewsCompletePassesOnceTheOpenReviewIsClosed() throws IOException
    {
        assertThat(host.run("condition reviewscomplete-condition JFEP-1"), is("fail"));
        final File fecru = data.resolve("fecru.json").toFile();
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
        final String shown = host.run("applink add FECRU2 http://127.0.0.1:" + System.getProperty("fecru.port") + "/fecru");
        assertThat(shown, containsString("FishEye instance FECRU2"));
        assertThat(shown, containsString("crucible=true, crucible standalone=false, repositories=[JFP-test1, JFP-test2]"));
    }

    @Test
    public void anEntityLinkMapsTheProjectUntilItIsRemoved()
    {
        assertThat(host.run("entitylink add JFEP FECRU1 repository JFP-test1"), is("JFEP is mapped to a FishEye repository"));
        assertThat(host.run("entitylink delete JFEP FECRU1 repository JFP-test1"), is("JFEP is not mapped to a FishEye repository"));
        assertThat(host.run("entitylink add JFEP FECRU1 project CR"), is("Jira projects mapped to Crucible project CR: [10000]"));
    }

    @Test
    public void aChangedLinkIdKeepsTheInstanceUnderTheNewId()
    {
        assertThat(host.run("applink relink FECRU1 4b4e2c1a-0000-0000-0000-000000000001"),
                containsString("FishEye instance FECRU1 (id 4b4e2c1a-0000-0000-0000-000000000001)"));
    }

    /** Puts the p4 replacement beside the data file, where the sample configuration's executable is. */
    private Path copyP4Replacement() throws IOException
    {
        Files.copy(Paths.get("stubs/data/p4"), data.resolve("p4"), StandardCopyOption.COPY_ATTRIBUTES);
        return data.resolve("p4.jobs");
    }

    @Test
    public void anUpdateOfAnIssueWithTheJobFieldSetMakesItsJobAndADeleteRemovesIt() throws IOException
    {
        final Path jobs = copyP4Replacement();
        assertThat(host.run("event updated JFEP-2"), containsString("p4 jobs: [JFEP-2]"));
        assertThat(Files.readAllLines(jobs), is(Arrays.asList("JFEP-2")));
        assertThat(host.run("event deleted JFEP-2"), containsString("p4 jobs: []"));
    }

    @Test
    public void theJobFieldOnceSetLinksToTheJobItMade() throws IOException
    {
        copyP4Replacement();
        assertThat(host.run("jobfield JFEP-1 true"), is("p4 job: <a class=\"p4-job\" href=\"http://127.0.0.1:8081/jobs/JFEP-1\">JFEP-1</a>\n"
                + "p4 jobs: [JFEP-1]"));
    }

    @Test
    public void anExecutableInsideTheHostsHomeFailsTheSecurityCheck()
    {
        assertThat(host.run("p4config"), containsString("valid: true; job listener installed: true"));
        assertThat(host.run("p4config executable=" + data.resolve("home/../home/bin/p4")),
                containsString("valid: false; job listener installed: false"));
    }

    @Test
    public void theCreateJobFunctionIsGatedByTheLicenceAndPastTheGateMakesTheJob() throws IOException
    {
        final Path jobs = copyP4Replacement();
        assertThat(host.run("transition JFEP-2 Start Progress"), is("JFEP-2: Start Progress done; p4 jobs: []"));
        final PerforceManager perforceManager = host.getComponent(PerforceManager.class);
        final Issue issue = host.getComponent(IssueManager.class).getIssueObject("JFEP-2");
        assertThat(perforceManager.requiresJob(issue), is(true));
        perforceManager.createJob(issue);
        assertThat(Files.readAllLines(jobs), is(Arrays.asList("JFEP-2")));
    }

    @Test
    public void theProjectOperationsAreGatedByTheLicenceAndPastTheGateShowTheConfiguration()
    {
        assertThat(host.run("operations JFEP"), is("associate-path-operation: hidden\nassociate-perforce-operation: hidden"));
        final Project project = host.getComponent(ProjectManager.class).getProjectObjByKey("JFEP");
        final ApplicationUser user = host.getComponent(JiraAuthenticationContext.class).getLoggedInUser();
        assertThat(PerforceCommands.projectOperation(host, "associate-perforce-operation").getHtml(project, user),
                containsString("Perforce server 127.0.0.1:1666 (user admin)"));
    }
}
