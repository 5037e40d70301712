/*
 * Exercises ConfigUtilImpl.retrieveValidatedInt against a FishEyePropertiesImpl subclass whose
 * getLong ignores the key and returns whatever the AtomicReference holds. The subclass's
 * property-set and repository-copy hooks do nothing. Changing the reference between calls lets one
 * test walk through missing, over-maximum, negative and in-range values.
 */
package com.atlassian.jirafisheyeplugin.config.fisheye;

import com.atlassian.jirafisheyeplugin.util.ConfigUtilImpl;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Assert;
import org.junit.Test;

public class TestConfigUtil {
    @Test
    public void testRetrieveValidatedInt() {
        final AtomicReference<Long> hack = new AtomicReference<Long>();
        FishEyePropertiesImpl testProps = new FishEyePropertiesImpl(null) {
            public Long getLong(final String key) {
                return hack.get();
            }

            protected PropertySet getPropertySet() {
                return null;
            }

            protected void copyOldRepositoryList() {
            }
        };



        // reloadProperties is overridden to do nothing, so only the stubbed getLong feeds each
        // result.
        ConfigUtilImpl configUtil = new ConfigUtilImpl(testProps) {
            public void reloadProperties() {
            }
        };

        int testValue = 10;
        int maxValue = 20;

        hack.set(null);  // no value set yet
        Assert.assertEquals(testValue, configUtil.retrieveValidatedInt(null, maxValue, testValue));

        hack.set(1500L);
        // With the two-argument form and 1500 stored, the value comes back unchanged. The
        // three-argument call below instead clamps the same 1500 to the maximum of 20.
        Assert.assertEquals(1500, configUtil.retrieveValidatedInt(null, testValue));

        hack.set(1500L);
        Assert.assertEquals(maxValue, configUtil.retrieveValidatedInt(null, maxValue, testValue));

        hack.set(-5L);  // below zero so use default
        Assert.assertEquals(testValue, configUtil.retrieveValidatedInt(null, maxValue, testValue));

        hack.set(15L);  // within range: use this value
        // 15 lies between 0 and the maximum of 20, so it is returned as stored.
        Assert.assertEquals(15L, configUtil.retrieveValidatedInt(null, maxValue, testValue));

    }
}
