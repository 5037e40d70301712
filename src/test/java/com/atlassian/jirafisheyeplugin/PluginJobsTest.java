package com.atlassian.jirafisheyeplugin;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import examplehost.ExampleHost;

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
}
