/*
 * JUnit rule that creates a P4Stub before each test and deletes its jobs file both before and
 * after, so each test starts and ends without that file.
 */
package it.com.tormevex.jirafisheyeplugin.util.fecru;

import it.com.tormevex.jirafisheyeplugin.util.P4Stub;

import org.junit.rules.ExternalResource;

public class SetupP4StubRule extends ExternalResource {

    private P4Stub p4Stub;

    @Override
    protected void before() throws Throwable {
        p4Stub = new P4Stub();
        p4Stub.deleteP4JobsFile();
    }

    @Override
    protected void after() {
        p4Stub.deleteP4JobsFile();
    }

    public P4Stub p4Stub() {
        return p4Stub;
    }
}
