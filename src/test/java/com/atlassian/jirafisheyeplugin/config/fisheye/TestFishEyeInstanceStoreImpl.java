/*
 * Checks that FishEyeInstanceStoreImpl writes FishEye instance settings as properties on an
 * application link and reads them back into a FishEyeInstance. setUp makes the
 * ApplicationLinkService mock return one ApplicationLink mock for a random ApplicationId, so both
 * storing and reading reach that link through the id. The helper methods build FishEyeInstance
 * mocks with only name, URLs and id stubbed.
 */
package com.atlassian.jirafisheyeplugin.config.fisheye;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.util.ConfigUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class TestFishEyeInstanceStoreImpl {
    @Mock
    private ApplicationLink applicationLink;
    @Mock
    private ConfigUtil configUtil;
    @Mock
    private RefreshManager refreshManager;
    @Mock
    private ApplicationLinkService applicationLinkService;
    /**
     * A random UUID gives each run its own id. Only its equality with the stub in setUp matters.
     */
    private ApplicationId instanceId = new ApplicationId(UUID.randomUUID().toString());

    @Before
    public void setUp() throws TypeNotInstalledException {
        MockitoAnnotations.initMocks(this);
        Mockito.when(applicationLinkService.getApplicationLink(instanceId)).thenReturn(applicationLink);

    }

    @Test
    public void storeInstanceShouldSetProperties(){
        FishEyeInstanceStoreImpl store = new FishEyeInstanceStoreImpl(applicationLinkService, configUtil, refreshManager);

        store.storeFishEyeInstance(defaultMockInstance(instanceId));
        // The expected "0", "DISABLED" and "false" match Mockito's zero and false defaults for the
        // getters the helper leaves unstubbed on the instance mock.
        Mockito.verify(applicationLink).putProperty("fisheye.api.socket.timeout", "0");
        Mockito.verify(applicationLink).putProperty("fisheye.api.connection.timeout", "0");
        Mockito.verify(applicationLink).putProperty("fisheye.crucible.enabled", "DISABLED");
        Mockito.verify(applicationLink).putProperty("fisheye.refreshed", "false");
    }

    @Test
    public void readInstanceShouldGetProperties() throws MalformedURLException, URISyntaxException {
        String url = "http://instance:8181/";
        String apiUrl = "http://instance:8181/api/";
        String instanceName = "myInstance";

        // These URLs carry trailing slashes, while defaultMockInstance uses none. configUtil is
        // stubbed to return them unchanged, so the asserts compare the very strings read from the
        // link.
        Mockito.when(applicationLink.getDisplayUrl()).thenReturn(new URI(url));
        Mockito.when(applicationLink.getRpcUrl()).thenReturn(new URI(apiUrl));
        // "ENABLED" is expected to make isCru true. The refreshed value "true" is stubbed but not
        // asserted.
        Mockito.when(applicationLink.getProperty("fisheye.crucible.enabled")).thenReturn("ENABLED");
        Mockito.when(applicationLink.getProperty("fisheye.refreshed")).thenReturn("true");
        Mockito.when(applicationLink.getName()).thenReturn(instanceName);

        Mockito.when(configUtil.resolveUrl(url)).thenReturn(url);
        // The stub answers only when the store passes the API URL and the display URL exactly as
        // read from the link. Any other arguments give null.
        Mockito.when(configUtil.resolveRpcUrl(apiUrl, url)).thenReturn(apiUrl);

        FishEyeInstanceStoreImpl store = new FishEyeInstanceStoreImpl(applicationLinkService, configUtil, refreshManager);

        FishEyeInstance instance = store.getFishEyeInstance(instanceId);

        Assert.assertThat(instance.getName(), CoreMatchers.equalTo(instanceName));
        Assert.assertThat(instance.getUrl(), CoreMatchers.equalTo(url));
        Assert.assertThat(instance.getApiUrl(), CoreMatchers.equalTo(apiUrl));
        Assert.assertThat(instance.isCru(), CoreMatchers.equalTo(true));
    }

    /**
     * Fixed name and URLs without trailing slashes, bound to the given application id.
     */
    private FishEyeInstance defaultMockInstance(ApplicationId appId){
        String url = "http://instance:8181";
        String apiUrl = "http://instance:8181/api";
        String instanceName = "myInstance";

        return mockFishEyeInstance(instanceName, url, apiUrl, appId);
    }

    /**
     * The id returned here matches the one stubbed in setUp, so a lookup of the link by this
     * instance's id reaches applicationLink.
     */
    private FishEyeInstance mockFishEyeInstance(String name, String instanceUrl, String apiUrl, ApplicationId appId){
        FishEyeInstance instance = Mockito.mock(FishEyeInstance.class);
        Mockito.when(instance.getName()).thenReturn(name);
        Mockito.when(instance.getUrl()).thenReturn(instanceUrl);
        Mockito.when(instance.getApiUrl()).thenReturn(apiUrl);
        Mockito.when(instance.getApplicationId()).thenReturn(appId);
        return instance;
    }
}
