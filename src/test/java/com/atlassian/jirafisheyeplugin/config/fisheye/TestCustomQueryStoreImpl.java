/*
 * Holds one test that asserts true, so it always passes.
 */
package com.atlassian.jirafisheyeplugin.config.fisheye;

import junit.framework.TestCase;

public class TestCustomQueryStoreImpl extends TestCase {
    public void testDummy() {
        assertTrue(true);
    }
}
