package com.atlassian.jirafisheyeplugin.util;

import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyePropertyKeys;
import com.atlassian.jirafisheyeplugin.config.fisheye.MockFishEyeProperties;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConfigUtilImplTest
{
    private final MockFishEyeProperties properties = new MockFishEyeProperties();

    @Test
    public void settingsHaveDefaultsAndAreReadAgainOnReload()
    {
        final ConfigUtilImpl config = new ConfigUtilImpl(properties);
        assertEquals(ConfigUtilImpl.DEFAULT_MAX_ISSUE_CHANGESETS, config.getMaxIssueChangeSets());
        assertTrue(config.isWikiRenderingEnabled());

        properties.setString(FishEyePropertyKeys.DISPLAY_ISSUE_MAX_CHANGESETS, "1234");
        properties.setBoolean(FishEyePropertyKeys.WIKI_RENDERING_ENABLED, false);
        assertEquals(ConfigUtilImpl.DEFAULT_MAX_ISSUE_CHANGESETS, config.getMaxIssueChangeSets());

        config.onClearCache(null);
        assertEquals(ConfigUtilImpl.MAX_ISSUE_CHANGESETS, config.getMaxIssueChangeSets());
        assertFalse(config.isWikiRenderingEnabled());
    }

    @Test
    public void urlsGetATrailingSlashAndTheRpcUrlFallsBackToTheDisplayUrl()
    {
        final ConfigUtilImpl config = new ConfigUtilImpl(properties);
        assertEquals("http://fe:8060/", config.resolveUrl("http://fe:8060"));
        assertEquals("http://fe:8060/", config.resolveUrl("http://fe:8060/"));
        assertNull(config.resolveUrl(" "));
        assertEquals("http://fe:8060/", config.resolveRpcUrl(null, "http://fe:8060"));
        assertEquals("http://internal/", config.resolveRpcUrl("http://internal", "http://fe:8060"));
    }
}
