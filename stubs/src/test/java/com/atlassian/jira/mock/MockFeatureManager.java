/* Stand-in for the host's (Jira) test library: a feature manager whose enabled features a test sets. */
package com.atlassian.jira.mock;

import java.util.HashSet;
import java.util.Set;

import com.atlassian.jira.config.FeatureManager;

public class MockFeatureManager implements FeatureManager
{
    private final Set<String> enabledFeatureKeys = new HashSet<String>();

    public boolean isEnabled(String featureKey)
    {
        return enabledFeatureKeys.contains(featureKey);
    }

    /** @return the enabled feature keys: the same set on every call, which a test may add to */
    public Set<String> getEnabledFeatureKeys()
    {
        return enabledFeatureKeys;
    }
}
