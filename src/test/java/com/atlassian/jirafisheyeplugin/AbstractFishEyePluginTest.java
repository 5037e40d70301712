package com.atlassian.jirafisheyeplugin;

import org.jmock.cglib.MockObjectTestCase;

/**
 * Base of the plug-in's jMock tests: a JUnit 3 test case whose mock(..) also mocks classes.
 */
public abstract class AbstractFishEyePluginTest extends MockObjectTestCase
{
    protected AbstractFishEyePluginTest()
    {
    }

    protected AbstractFishEyePluginTest(String name)
    {
        super(name);
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception
    {
        super.tearDown();
    }
}
