/*
 * Function descriptor double: the test sets the args map, getArgs returns it as given, and a flag
 * records that getArgs was called.
 */
package com.opensymphony.workflow.loader;

import java.util.Map;

public class MockFunctionDescriptor extends FunctionDescriptor
{

    private Map args = null;
    private boolean getArgs_called = false;

    public Map getArgs()
    {
        getArgs_called = true;
        return args;
    }

    public void setArgs(Map args)
    {
        this.args = args;
    }

    public boolean isGetArgs_called()
    {
        return getArgs_called;
    }
}
