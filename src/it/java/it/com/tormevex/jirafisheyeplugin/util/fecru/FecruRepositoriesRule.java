/*
 * JUnit rule that stops repositories for a test through FecruControl, which waits for each stop to
 * take effect. After the test it restarts every repository it stopped, in stop order.
 */
package it.com.tormevex.jirafisheyeplugin.util.fecru;

import com.google.common.collect.Lists;

import java.util.List;

import org.junit.rules.ExternalResource;

public class FecruRepositoriesRule extends ExternalResource {
    private final List<String> stoppedRepositories = Lists.newArrayList();
    private final FecruControl fecru = new FecruControl();

    protected void after() {
        for(String stoppedRepository : stoppedRepositories) {
            fecru.startRepository(stoppedRepository);
        }
    }

    /**
     * The repository is recorded only after the stop returns, so a failed stop is not restarted
     * later.
     */
    public void stopRepository(String repository) {
        fecru.stopRepository(repository);
        stoppedRepositories.add(repository);
    }
}
