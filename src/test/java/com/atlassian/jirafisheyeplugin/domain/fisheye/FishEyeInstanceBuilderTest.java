/*
 * Checks that FishEyeInstanceBuilder.copyOf followed by build yields an instance whose ten
 * attributes all match the FishEyeInstanceImpl it was copied from. The fields hold one fixed value
 * for each constructor parameter, passed in order. The copy is compared getter by getter rather
 * than with equals, so a field that the builder drops or swaps fails under its own name.
 */
package com.atlassian.jirafisheyeplugin.domain.fisheye;

import com.atlassian.applinks.api.ApplicationId;

import java.nio.charset.Charset;
import java.util.UUID;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;

public class FishEyeInstanceBuilderTest {

    private String name = "name";
    private boolean isCru = true;
    private boolean isCruStandalone = true;
    private String url = "http://foo";
    private String apiUrl = "http://foo/api";
    /**
     * The platform default charset is used, so the copy is checked against whatever the running
     * JVM reports rather than a fixed encoding.
     */
    private Charset charset = Charset.defaultCharset();
    /**
     * The socket and connection timeouts differ (100 and 200), so a builder that swapped them
     * would fail both timeout assertions.
     */
    private int socketTimeout = 100;
    private int connectionTimeout = 200;
    /**
     * A random UUID gives each test instance its own application id, so that assertion cannot pass
     * by matching a default value.
     */
    private ApplicationId applicationId = new ApplicationId(UUID.randomUUID().toString());
    private boolean hasBeenInitialised = true;


    @Test
    public void copyOfShouldCopyAllAttributes() throws Exception {

        FishEyeInstance original = new FishEyeInstanceImpl(
                name,
                isCru,
                isCruStandalone,
                url,
                apiUrl,
                charset,
                socketTimeout,
                connectionTimeout,
                applicationId,
                hasBeenInitialised
        );

        FishEyeInstance copy = FishEyeInstanceBuilder.copyOf(original).build();

        Assert.assertThat(copy.getName(), CoreMatchers.equalTo(original.getName()));
        Assert.assertThat(copy.isCru(), CoreMatchers.equalTo(original.isCru()));
        Assert.assertThat(copy.isCruStandalone(), CoreMatchers.equalTo(original.isCruStandalone()));
        Assert.assertThat(copy.getUrl(), CoreMatchers.equalTo(original.getUrl()));
        Assert.assertThat(copy.getApiUrl(), CoreMatchers.equalTo(original.getApiUrl()));
        Assert.assertThat(copy.getCharset(), CoreMatchers.equalTo(original.getCharset()));
        Assert.assertThat(copy.getSocketTimeout(), CoreMatchers.equalTo(original.getSocketTimeout()));
        Assert.assertThat(copy.getConnectionTimeout(), CoreMatchers.equalTo(original.getConnectionTimeout()));
        Assert.assertThat(copy.getApplicationId(), CoreMatchers.equalTo(original.getApplicationId()));
        Assert.assertThat(copy.isHasBeenInitialised(), CoreMatchers.equalTo(original.isHasBeenInitialised()));

    }

}
