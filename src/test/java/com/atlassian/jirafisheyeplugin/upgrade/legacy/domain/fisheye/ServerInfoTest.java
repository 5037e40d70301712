/*
 * Parses a serverInfo document whose isCrucible text has an entity reference in front of the
 * value. The test expects the flag still to be read as true.
 */
package com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye;

import com.atlassian.jirafisheyeplugin.Xxe;
import com.atlassian.jirafisheyeplugin.XxeInjector;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class ServerInfoTest {

    @Test
    public void testXeeFromXML() throws Exception {
        final Xxe xxe = new Xxe(XxeInjector.fromContent("XXE_STOPS_VERSION_PARSER"), xxeXml);

        final ServerInfo serverInfo = ServerInfo.fromXML(xxe.toInputStream());

        MatcherAssert.assertThat(serverInfo.isCrucible(), Matchers.is(true));
    }

    /**
     * This is an instance field initializer, so it is assigned when JUnit constructs the test
     * object, before the test method reads it, even though it is declared below that method.
     */
    String xxeXml = "<serverInfo>\n" +
            "\t<isCrucible>&xxe;true</isCrucible>\n" +
            "\t<version>\n" +
            "\t\t<releaseNumber>1.0.0</releaseNumber>\n" +
            "\t</version>\n" +
            "</serverInfo>\n";
}
