/*
 * Shared constants for the integration tests: the repository, project, changeset, issue and user
 * names the test data is expected to contain, plus the server base URLs. The URLs are read from
 * system properties when the interface is first initialised, with a local default for each.
 */
package it.com.tormevex.jirafisheyeplugin.util.fecru;

public interface FecruTestData {
    String TEST_REPO_1 = "JFP-test1";
    String TEST_REPO_2 = "JFP-test2";

    String CRUCIBLE_PROJECT = "CR";

    String TEST_REPO_NEWEST_CHANGESET = "69b364639b83717ca2eca4a80f47de72d48ca328";
    String TEST_REPO_OLDEST_CHANGESET = "8d6dbff6f5bc7be00310d297f318b54a021e0e03";

    String ISSUE_1 = "JFEP-1";
    String ISSUE_2 = "JFEP-2";
    String JIRA_PROJECT = "JFEP";

    String USER_WITH_NO_DEVTOOL_PERMISSION = "alice";

    String FECRU1_URL = System.getProperty("baseurl.fecru", "http://localhost:3990/fecru");
    String FECRU2_URL = System.getProperty("baseurl.fecru2", "http://localhost:4990/fecru");
    String JIRA_URL = System.getProperty("baseurl.jira", "http://localhost:2990/jira");

    String JIRA_TEST_DATA_ZIP = "jira-test-data.zip";
}
