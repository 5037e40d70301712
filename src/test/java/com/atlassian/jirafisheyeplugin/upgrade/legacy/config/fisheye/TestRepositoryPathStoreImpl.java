/*
 * Checks that onClearCache on the repository path store calls reloadRepositoryPaths. It uses an
 * anonymous subclass that records the call in an AtomicBoolean instead of reloading.
 */
package com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye;

import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

import org.junit.Test;

public class TestRepositoryPathStoreImpl {
    @Test
    public void shouldReloadRepositoryPathsUponClearCacheEvent() {
        // Starts false, and only the overridden reload sets it, so a true value proves the call
        // happened.
        final AtomicBoolean reloaded = new AtomicBoolean();

        RepositoryPathStoreImpl store = new RepositoryPathStoreImpl(null, null, null) {
            @Override
            public void reloadRepositoryPaths() {
                reloaded.set(true);
            }
        };

        // We do not care about the event param
        store.onClearCache(null);

        Assert.assertTrue("ClearCacheEvent should trigger a repository path reload", reloaded.get());
    }
}
