/*
 * Unit tests that check UnlicensedSoftwareRendererImpl hands page rendering to the unlicensed
 * project page renderer with the software project type. With no project, the two-argument render
 * call is expected. With a project key, the three-argument call is expected, with a browse path as
 * its last argument. Each test checks that exactly one such call was made.
 */
package com.atlassian.jirafisheyeplugin.web.renderer;

import com.atlassian.jira.projects.unlicensed.UnlicensedProjectPageRenderer;
import com.atlassian.jirafisheyeplugin.util.FishEyeUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import java.util.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class UnlicensedSoftwareRendererImplTest
{
    @Mock
    WebResourceAssembler webResourceAssembler;
    @Mock
    UnlicensedProjectPageRenderer unlicensedProjectPageRenderer;
    @Mock
    PageBuilderService pageBuilderService;
    @Mock
    ApplicationProperties applicationProperties;

    UnlicensedSoftwareRendererImpl unlicensedSoftwareRenderer;

    @Before
    public void setUp() throws Exception
    {
        // Because the base URL is empty, the path expected for project PRJ is exactly
        // "/browse/PRJ" with nothing before it.
        Mockito.when(applicationProperties.getBaseUrl()).thenReturn("");
        // Without this stub, Mockito would return null to any request the renderer makes for an
        // assembler.
        Mockito.when(pageBuilderService.assembler()).thenReturn(webResourceAssembler);
        unlicensedSoftwareRenderer = new UnlicensedSoftwareRendererImpl(unlicensedProjectPageRenderer, pageBuilderService, applicationProperties);
    }

    @Test
    public void testRenderForNoProject() throws Exception
    {
        unlicensedSoftwareRenderer.render(Optional.empty());

        // The first argument is matched with any(), so only the call count and the software type
        // are checked.
        Mockito.verify(unlicensedProjectPageRenderer, Mockito.times(1)).render(ArgumentMatchers.any(), Matchers.eq(FishEyeUtil.SOFTWARE_TYPE));
    }

    @Test
    public void testRenderForProject() throws Exception
    {
        unlicensedSoftwareRenderer.render(Optional.of("PRJ"));

        // For Optional.of("PRJ") the third argument must be "/browse/PRJ", which also confirms the
        // empty base URL adds nothing.
        Mockito.verify(unlicensedProjectPageRenderer, Mockito.times(1)).render(ArgumentMatchers.any(), Matchers.eq(FishEyeUtil.SOFTWARE_TYPE), Matchers.eq("/browse/PRJ"));
    }
}
