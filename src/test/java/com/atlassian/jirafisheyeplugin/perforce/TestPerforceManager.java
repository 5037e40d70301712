/*
 * Exercises PerforceManagerImpl.isValidPerforceExecutable, which decides whether a configured path
 * may be run as the Perforce client. setUp builds the manager from fresh Mockito mocks before
 * every test. Each test then stubs the JIRA home, its subdirectories, the attachment path, the
 * name patterns and the network-share flag before calling the check. The expected results show
 * three rules. The last path component must match a name pattern, and the path must not fall
 * inside any stubbed application directory, including through .. segments and, on Unix-like hosts,
 * through symbolic links in an extracted archive. UNC share paths pass only when the flag allows
 * them.
 */
package com.atlassian.jirafisheyeplugin.perforce;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.domain.jira.IssueHelper;
import com.atlassian.utils.process.ExternalProcess;
import com.atlassian.utils.process.ExternalProcessBuilder;
import com.atlassian.utils.process.StringProcessHandler;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class TestPerforceManager extends TestCase {

  // default patterns for acceptable perforce executable name
  private final static List<Pattern> DEFAULT_PATTERNS = Arrays.asList(Pattern.compile("^.*(/|\\\\)p4$"),
      Pattern.compile("^.*(/|\\\\)p4\\.exe$"));

  /**
   * Mocks are recreated in setUp, so stubs made in one test never leak into another, and any
   * getter left unstubbed returns Mockito's default, such as null or false.
   */
  private ApplicationProperties applicationProperties;
  private IssueHelper issueHelper;
  private PerforceConfigStore p4ConfigStore;
  private FishEyeProperties fisheyeProperties;
  private PerforceProperties perforceProperties;
  private JiraHome jiraHome;
  private AttachmentPathManager attachmentPathManager;
  private IssueManager issueManager;

  private PerforceManagerImpl p4manager;

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    applicationProperties = mock(ApplicationProperties.class);
    issueHelper = mock(IssueHelper.class);
    p4ConfigStore = mock(PerforceConfigStore.class);
    fisheyeProperties = mock(FishEyeProperties.class);
    perforceProperties = mock(PerforceProperties.class);
    jiraHome = mock(JiraHome.class);
    attachmentPathManager = mock(AttachmentPathManager.class);
    issueManager = mock(IssueManager.class);

    // The manager receives all eight mocks through its constructor; only jiraHome,
    // attachmentPathManager and perforceProperties are stubbed by these tests.
    p4manager = new PerforceManagerImpl(applicationProperties, issueHelper, p4ConfigStore, fisheyeProperties,
        perforceProperties, jiraHome, attachmentPathManager, issueManager);
  }

  /**
   * Paths directly in /root or elsewhere are accepted. A path inside any stubbed directory is
   * rejected, including forms like /root/data/../data/p4 that resolve back into it.
   */
  public void testPerforceExecutableValidity() throws Exception {
    // test with posix path
    when(jiraHome.getHome()).thenReturn(new File("/root/jira.home"));
    when(jiraHome.getCachesDirectory()).thenReturn(new File("/root/cache"));
    when(jiraHome.getDataDirectory()).thenReturn(new File("/root/data"));
    when(jiraHome.getExportDirectory()).thenReturn(new File("/root/export"));
    when(jiraHome.getLogDirectory()).thenReturn(new File("/root/log"));
    when(jiraHome.getPluginsDirectory()).thenReturn(new File("/root/plugin"));
    when(attachmentPathManager.getAttachmentPath()).thenReturn("/root/attachment");

    // DEFAULT_PATTERNS accepts either slash or backslash before p4 or p4.exe, so Windows-style
    // paths are judged by the same rules on any host.
    when(perforceProperties.getExecutableNamePatterns()).thenReturn(DEFAULT_PATTERNS);
    when(perforceProperties.isNetworkShareAllowed()).thenReturn(false);
    // some path must be true
    assertTrue(p4manager.isValidPerforceExecutable("/usr/bin/p4"));
    // A directory named p4 earlier in the path is irrelevant; only the last component is matched.
    assertTrue(p4manager.isValidPerforceExecutable("/usr/bin/p4/p4"));
    assertTrue(p4manager.isValidPerforceExecutable("/usr/bin/p4.exe"));
    assertTrue(p4manager.isValidPerforceExecutable("c:\\usr\\bin\\p4"));
    assertTrue(p4manager.isValidPerforceExecutable("c:\\usr\\bin\\p4.exe"));
    assertTrue(p4manager.isValidPerforceExecutable("c:\\usr\\space bin\\p4.exe"));
    assertTrue(p4manager.isValidPerforceExecutable("/root/p4"));
    assertTrue(p4manager.isValidPerforceExecutable("/root/p4.exe"));
    // /jira.home is not the stubbed /root/jira.home, so it is accepted: containment is tested
    // against the full directory path, not a matching directory name.
    assertTrue(p4manager.isValidPerforceExecutable("/jira.home/p4"));
    assertTrue(p4manager.isValidPerforceExecutable("/jira.home/p4.exe"));

    // some path must be false
    assertFalse(p4manager.isValidPerforceExecutable("/usr/bin/notp4"));
    // A leading space makes the name " p4", which fails because the patterns require the separator
    // immediately before p4.
    assertFalse(p4manager.isValidPerforceExecutable("/usr/bin/ p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/usr/bin/ p4.exe"));
    assertFalse(p4manager.isValidPerforceExecutable("c:\\usr\\bin\\ p4"));
    assertFalse(p4manager.isValidPerforceExecutable("c:\\usr\\bin\\ p4.exe"));
    // should this be true as long as name matches?
    assertFalse(p4manager.isValidPerforceExecutable("c:\\usr\\space bin\\notp4.exe"));
    // Every name from here on is valid, so only the directory check can make these false.
    assertFalse(p4manager.isValidPerforceExecutable("/root/jira.home/p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/jira.home/p4.exe"));
    // The .. segment is resolved before comparing, so a path that leaves jira.home and re-enters
    // it is still caught.
    assertFalse(p4manager.isValidPerforceExecutable("/root/jira.home/../jira.home/p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/jira.home/../jira.home/p4.exe"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/attachment/p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/attachment/p4.exe"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/attachment/../attachment/p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/attachment/../attachment/p4.exe"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/data/p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/data/p4.exe"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/data/../data/p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/data/../data/p4.exe"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/cache/p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/cache/p4.exe"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/cache/../cache/p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/cache/../cache/p4.exe"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/export/p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/export/p4.exe"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/export/../export/p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/export/../export/p4.exe"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/log/p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/log/p4.exe"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/log/../log/p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/log/../log/p4.exe"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/plugin/p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/plugin/p4.exe"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/plugin/../plugin/p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/plugin/../plugin/p4.exe"));
  }

  /**
   * The stubbed Windows directories play no part in the outcome, because the paths under test are
   * UNC shares outside them; the share flag alone decides.
   */
  public void testPerforceExecutableValidityNetworkSharePath() throws Exception {
    // test with windows path
    when(jiraHome.getHome()).thenReturn(new File("c:\\root\\jira.home"));
    when(jiraHome.getCachesDirectory()).thenReturn(new File("c:\\root\\cache"));
    when(jiraHome.getDataDirectory()).thenReturn(new File("c:\\root\\data"));
    when(jiraHome.getExportDirectory()).thenReturn(new File("c:\\root\\export"));
    when(jiraHome.getLogDirectory()).thenReturn(new File("c:\\root\\log"));
    when(jiraHome.getPluginsDirectory()).thenReturn(new File("c:\\root\\plugin"));
    when(attachmentPathManager.getAttachmentPath()).thenReturn("c:\\root\\attachment");

    when(perforceProperties.getExecutableNamePatterns()).thenReturn(DEFAULT_PATTERNS);
    when(perforceProperties.isNetworkShareAllowed()).thenReturn(false);

    // The Java literal is \\root\p4.exe, a UNC share path; with sharing disallowed it fails
    // despite a valid name.
    assertFalse(p4manager.isValidPerforceExecutable("\\\\root\\p4.exe"));
    assertFalse(p4manager.isValidPerforceExecutable("\\\\root\\p4"));

    // Restubbing the same mock flips the result for the next calls, so the manager must read the
    // flag on each check and not cache it from an earlier call.
    when(perforceProperties.isNetworkShareAllowed()).thenReturn(true);
    assertTrue(p4manager.isValidPerforceExecutable("\\\\root\\p4.exe"));
    assertTrue(p4manager.isValidPerforceExecutable("\\\\root\\p4"));
  }

  /**
   * With JIRA home set to the filesystem root, every absolute path lies inside the home, so even
   * /p4 must be rejected.
   */
  public void testPerforceExecutableValidity2() throws Exception {
    // specific test with the root dir as jira home
    when(jiraHome.getHome()).thenReturn(new File("/"));

    when(jiraHome.getCachesDirectory()).thenReturn(new File("/root/cache"));
    when(jiraHome.getDataDirectory()).thenReturn(new File("/root/data"));
    when(jiraHome.getExportDirectory()).thenReturn(new File("/root/export"));
    when(jiraHome.getLogDirectory()).thenReturn(new File("/root/log"));
    when(jiraHome.getPluginsDirectory()).thenReturn(new File("/root/plugin"));
    when(attachmentPathManager.getAttachmentPath()).thenReturn("/root/attachment");


    // isNetworkShareAllowed is left unstubbed here, so the mock answers false.
    when(perforceProperties.getExecutableNamePatterns()).thenReturn(DEFAULT_PATTERNS);

    assertFalse(p4manager.isValidPerforceExecutable("/p4"));
    assertFalse(p4manager.isValidPerforceExecutable("/root/jira.home/../jira.home/p4.exe"));
  }

  /**
   * The archive holds symbolic links, so the checks run only when the OS name is mac os x or
   * linux; otherwise the test just logs to stderr and passes.
   */
  public void testPerforceExecutableValiditySymbolicLinks() throws Exception {
    String os = System.getProperty("os.name").toLowerCase(Locale.US);
    if (os.equals("mac os x") || os.equals("linux")) {
      // extract symlink.tar to temporary directory
      File currentDir = new File(".").getCanonicalFile();
      // deleteOnExit removes a directory only if it is empty by then; the explicit deleteDirectory
      // at the end does the real cleanup.
      File symlinkOutputDirectory = Files.createTempDir();
      symlinkOutputDirectory.deleteOnExit();
      unTarSymlinkArchive(currentDir, symlinkOutputDirectory);

      // File(parent, child) appends the child to the parent even when the child has a leading
      // slash, so every stubbed directory sits inside the extracted link_test/jira tree.
      when(jiraHome.getHome()).thenReturn(new File(symlinkOutputDirectory, "/link_test/jira/"));
      when(jiraHome.getCachesDirectory()).thenReturn(new File(symlinkOutputDirectory, "/link_test/jira/cache"));
      when(jiraHome.getDataDirectory()).thenReturn(new File(symlinkOutputDirectory, "/link_test/jira/data"));
      when(jiraHome.getExportDirectory()).thenReturn(new File(symlinkOutputDirectory, "/link_test/jira/export"));
      when(jiraHome.getLogDirectory()).thenReturn(new File(symlinkOutputDirectory, "/link_test/jira/log"));
      when(jiraHome.getPluginsDirectory()).thenReturn(new File(symlinkOutputDirectory, "/link_test/jira/plugin"));
      // The attachment path is a String, so the absolute path is concatenated by hand; it lies one
      // level deeper, under link_test/jira/a.
      when(attachmentPathManager.getAttachmentPath()).thenReturn(
          symlinkOutputDirectory.getAbsolutePath() + "/link_test/jira/a/attachment");

      when(perforceProperties.getExecutableNamePatterns()).thenReturn(DEFAULT_PATTERNS);

      // some path must be true
      assertTrue(p4manager.isValidPerforceExecutable("/usr/bin/p4"));
      assertTrue(p4manager.isValidPerforceExecutable("/usr/bin/p4.exe"));
      // link_test/p4 sits beside the jira tree, not inside it, so it passes.
      assertTrue(p4manager.isValidPerforceExecutable(symlinkOutputDirectory.getAbsolutePath() + "/link_test/p4"));
      assertTrue(p4manager
          .isValidPerforceExecutable(symlinkOutputDirectory.getAbsolutePath() + "/link_test/p4.exe"));

      // some path must be false
      assertFalse(p4manager
          .isValidPerforceExecutable(symlinkOutputDirectory.getAbsolutePath() + "/link_test/symlinked/p4.exe"));
      assertFalse(p4manager
          .isValidPerforceExecutable(symlinkOutputDirectory.getAbsolutePath() + "/link_test/jira/a/attachment/p4"));
      // link_test/jira/a is not itself a stubbed directory, but it lies inside the stubbed home,
      // so it is rejected.
      assertFalse(p4manager
          .isValidPerforceExecutable(symlinkOutputDirectory.getAbsolutePath() + "/link_test/jira/a/p4"));
      assertFalse(p4manager.isValidPerforceExecutable(
          symlinkOutputDirectory.getAbsolutePath() + "/link_test/jira/a/attachment/p4.exe"));
      assertFalse(p4manager
          .isValidPerforceExecutable(symlinkOutputDirectory.getAbsolutePath() + "/link_test/jira/a/p4.exe"));
      // Removes the extracted tree; the temporary copy of the archive was already deleted inside
      // unTarSymlinkArchive.
      FileUtils.deleteDirectory(symlinkOutputDirectory);
    } else {
      System.err.println(String.format("symlink on os [%s] is not supported", os));
    }
  }

  /**
   * Extracts the classpath resource symlink.tar into destinationFolder with the system tar
   * command, run from currentDir.
   */
  private void unTarSymlinkArchive(File currentDir, File destinationFolder) throws Exception {
    ExternalProcessBuilder externalProcessBuilder = new ExternalProcessBuilder();
    // StringProcessHandler collects the process output. Its exit status is never inspected, so
    // success is judged only by the assertion at the end.
    StringProcessHandler stringProcessHandler = new StringProcessHandler();
    externalProcessBuilder.handler(stringProcessHandler);

    // tar needs a real file path, so the resource is first copied into its own temporary
    // directory.
    ByteSource archiveResource = Resources.asByteSource(Resources.getResource("symlink.tar"));
    File symlinkArchive = new File(Files.createTempDir(), "symlink.tar");
    archiveResource.copyTo(Files.asByteSink(symlinkArchive));
    destinationFolder.mkdirs();
    // -C sets the extraction target, and -P stops tar from stripping leading slashes from the
    // stored names.
    String[] cmd = new String[]{"tar", "-xvf", symlinkArchive.getAbsolutePath(), "-C",
        destinationFolder.getAbsolutePath(), "-P"};
    externalProcessBuilder.command(Arrays.asList(cmd), currentDir);
    ExternalProcess externalProcess = externalProcessBuilder.build();
    externalProcess.execute();
    // Only the archive copy's temporary directory is removed; the extracted files stay for the
    // caller.
    FileUtils.deleteDirectory(symlinkArchive.getParentFile());

    // A missing link_test directory is the only signal this helper gives that extraction failed.
    assertTrue("Failed to extract symlink.tar to temporary directory " + destinationFolder.getAbsolutePath(),
        new File(destinationFolder, "/link_test").exists());
  }

}
