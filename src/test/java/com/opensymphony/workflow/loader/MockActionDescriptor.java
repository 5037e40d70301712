/*
 * Test double for a workflow action descriptor. Tests set the result and the name directly, and
 * each getter records that it was called. A test can then check, through the matching
 * isGet…_called method, whether the code under test read that value.
 */
package com.opensymphony.workflow.loader;

public class MockActionDescriptor extends ActionDescriptor
{
    ResultDescriptor unconditionalResult = null;
    /**
     * Becomes true on the first call and is never reset, so any read during a test counts.
     */
    boolean getUnconditionalResult_called = false;

    public ResultDescriptor getUnconditionalResult()
    {
        getUnconditionalResult_called = true;
        return unconditionalResult;
    }

    public void setUnconditionalResult(ResultDescriptor unconditionalResult)
    {
        this.unconditionalResult = unconditionalResult;
    }

    public boolean isGetUnconditionalResult_called()
    {
        return getUnconditionalResult_called;
    }

    String name = null;
    boolean getName_called = false;

    @Override
    public String getName()
    {
        getName_called = true;
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isGetName_called()
    {
        return getName_called;
    }
}
