/* Stand-in for the host's (Jira) API: static access to the host's and the plug-in's components. */
package com.atlassian.jira.component;

public class ComponentAccessor
{
    /** What answers the look-ups: the running host, or a test's mock worker. */
    public interface Worker
    {
        <T> T getComponent(Class<T> componentClass);

        <T> T getOSGiComponentInstanceOfType(Class<T> componentClass);
    }

    private static Worker worker;

    public static void initialiseWorker(Worker componentAccessorWorker)
    {
        worker = componentAccessorWorker;
    }

    public static <T> T getComponent(Class<T> componentClass)
    {
        return worker == null ? null : worker.getComponent(componentClass);
    }

    public static <T> T getOSGiComponentInstanceOfType(Class<T> componentClass)
    {
        return worker == null ? null : worker.getOSGiComponentInstanceOfType(componentClass);
    }
}
