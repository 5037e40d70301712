/*
 * Feeds a mocked, successful HTTP response whose body comes from Xxe into the inner response
 * handler. It then checks that the XML text of the resulting dom4j document does not contain the
 * injector's content.
 */
package com.atlassian.jirafisheyeplugin.upgrade.legacy.rest;

import com.atlassian.jirafisheyeplugin.Xxe;
import com.atlassian.sal.api.net.Response;

import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReference;

import org.dom4j.Document;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class FishEyeRestApiManagerImplTest {
    FishEyeRestApiManagerImpl fishEyeRestApiManager;

    @Before
    public void setUp() throws Exception {
        // Both dependencies are null. The handler is created through this instance because it is
        // an inner class.
        fishEyeRestApiManager = new FishEyeRestApiManagerImpl(null, null);
    }

    @Test
    public void testXeeHandle() throws Exception {
        // The outer.new syntax binds the handler to fishEyeRestApiManager. The arguments are a
        // UTF-8 charset, a URL holder set to "url1" and an empty deque.
        final FishEyeRestApiManagerImpl.FishEyeResponseHandler fishEyeResponseHandler = fishEyeRestApiManager.new FishEyeResponseHandler(
                Charset.forName("UTF-8"),
                new AtomicReference<String>("url1"),
                new ArrayDeque<String>());

        final Xxe xxe = new Xxe();
        final Response response = Mockito.mock(Response.class);
        // Stubs both success signals so that the response looks like a normal 200 reply whose body
        // the handler reads.
        Mockito.when(response.isSuccessful()).thenReturn(Boolean.TRUE);
        Mockito.when(response.getStatusCode()).thenReturn(200);
        Mockito.when(response.getResponseBodyAsStream()).thenReturn(xxe.toInputStream());

        Document document = fishEyeResponseHandler.handle(response);

        // The check compares text, so it passes only if the injector's content appears nowhere in
        // the serialized document.
        MatcherAssert.assertThat(document.asXML(), Matchers.not(Matchers.containsString(xxe.getInjector().getXxeContent())));
    }
}
