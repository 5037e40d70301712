/*
 * Result descriptor double that returns the post-function list the test set, null if none was set,
 * and records that it was read.
 */
package com.opensymphony.workflow.loader;

import java.util.List;

public class MockResultDescriptor extends ResultDescriptor
{
    private List postFunctions = null;
    /**
     * Never reset, so one read at any point in a test counts.
     */
    boolean getPostFunctions_called = false;

    public List getPostFunctions()
    {
        getPostFunctions_called = true;
        return postFunctions;
    }

    public void setPostFunctions(List postFunctions)
    {
        this.postFunctions = postFunctions;
    }

    public boolean isGetPostFunctions_called()
    {
        return getPostFunctions_called;
    }
}
