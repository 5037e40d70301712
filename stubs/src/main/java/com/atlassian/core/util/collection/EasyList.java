/* Stand-in for a library bundled with the host (atlassian-core): only the members the plug-in calls. */
package com.atlassian.core.util.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EasyList
{
    @SafeVarargs
    public static <T> List<T> build(T... items)
    {
        return new ArrayList<T>(Arrays.asList(items));
    }
}
