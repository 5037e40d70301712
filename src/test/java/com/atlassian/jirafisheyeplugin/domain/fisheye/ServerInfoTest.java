/*
 * Feeds ServerInfo.fromXML an XML stream that Xxe builds from the document below and an injector
 * made from a fixed content string, then asserts that the isCrucible flag still reads true.
 */
package com.atlassian.jirafisheyeplugin.domain.fisheye;

import com.atlassian.jirafisheyeplugin.Xxe;
import com.atlassian.jirafisheyeplugin.XxeInjector;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class ServerInfoTest {
    @Test
    public void testXeeFromXML() throws Exception {
        Xxe xxe = new Xxe(XxeInjector.fromContent("XXE_STOPS_VERSION_PARSER"), xxeXml);
        ServerInfo serverInfo = ServerInfo.fromXML(xxe.toInputStream());
        MatcherAssert.assertThat(serverInfo.isCrucible(), Matchers.is(true));
    }

    /**
     * The entity reference &xxe; sits inside isCrucible directly before true.
     */
    String xxeXml = "" +
            "<serverInfo>\n" +
            "\t<isCrucible>&xxe;true</isCrucible>\n" +
            "\t<version>\n" +
            "\t\t<releaseNumber>1.0.0</releaseNumber>\n" +
            "\t</version>\n" +
            "</serverInfo>\n" +
            "";
}
