/*
 * Tests StashCommitServiceImpl.hasNoSummary against a dev-status service that is reached through
 * an accessor. setUp makes the accessor return a mocked service that reports full 2LO support for
 * the Stash application type, so the default is the supported case. Each test then overrides at
 * most one stub: a null service or missing support must give true, and full support must give
 * false.
 */
package com.atlassian.jirafisheyeplugin.stash;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.stash.StashApplicationType;
import com.atlassian.jira.plugin.devstatus.api.DevStatusSupportedApplicationLinkService;
import com.atlassian.jirafisheyeplugin.optionaldep.DevStatusSupportedAppLinksServiceAccessor;
import com.google.common.base.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class StashCommitServiceImplTest
{
    /**
     * Maps a link to its id string by unwrapping getId().
     */
    private static final Function<ApplicationLink, String> TO_ID = new Function<ApplicationLink, String>(){
        public String apply(ApplicationLink input)
        {
            return input.getId().get();
        }
    };
    @Mock
    private ApplicationLinkService applicationLinkService;
    @Mock
    private DevStatusSupportedAppLinksServiceAccessor devStatusSupportedAppLinksServiceAccessor;
    @Mock
    private DevStatusSupportedApplicationLinkService devStatusSupportedApplicationLinkService;

    private StashCommitServiceImpl service;

    @Before
    public void setUp()
    {
        // Only the link service and the accessor are given; the three null arguments are
        // collaborators that these tests do not supply.
        service = new StashCommitServiceImpl(applicationLinkService,
                null, null, null, devStatusSupportedAppLinksServiceAccessor);
        when(devStatusSupportedAppLinksServiceAccessor.getService()).thenReturn(devStatusSupportedApplicationLinkService);
        when(devStatusSupportedApplicationLinkService.hasApplicationTypeFull2LOSupport(StashApplicationType.class))
                .thenReturn(true);
    }

    @Test
    public void testHasNoSummaryReturnsTrueIfNoDevStatusServiceFound()
    {
        // This stub is set after setUp and replaces the one from setUp for the same call.
        when(devStatusSupportedAppLinksServiceAccessor.getService()).thenReturn(null);
        assertTrue(service.hasNoSummary());
    }

    @Test
    public void testHasNoSummaryReturnsTrueIfNotAllAppLinksHaveSupport()
    {
        when(devStatusSupportedApplicationLinkService
                .hasApplicationTypeFull2LOSupport(StashApplicationType.class)).thenReturn(false);
        assertTrue(service.hasNoSummary());
    }

    @Test
    public void testHasNoSummaryReturnsFalseIfAllAppLinksHaveSupport()
    {
        assertFalse(service.hasNoSummary());
    }
}
