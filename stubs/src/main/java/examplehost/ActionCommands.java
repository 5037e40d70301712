/*
 * Part of the example host that plays Jira: its WebWork 1 dispatcher for the plug-in's actions
 * (the webwork1 modules of its descriptor). It makes the action by constructor injection, sets the
 * request parameters through the action's setters, runs the command, and shows the result name,
 * the errors and the result's view rendered with the action.
 */
package examplehost;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import com.atlassian.jira.web.action.JiraWebActionSupport;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import webwork.action.Action;
import webwork.action.ActionSupport;

public class ActionCommands
{
    private final ExampleHost host;

    ActionCommands(ExampleHost host)
    {
        this.host = host;
    }

    /**
     * action ALIAS[!COMMAND] [name=value ...]: runs the action as the dispatcher runs a request of
     * ALIAS.jspa (ALIAS!COMMAND.jspa) with those parameters.
     */
    String run(List<String> words)
    {
        final String[] aliasAndCommand = words.get(0).split("!", 2);
        final Element declaration = declaration(aliasAndCommand[0]);
        final ActionSupport action = action(host, declaration);
        for (String word : words.subList(1, words.size()))
        {
            setParameter(action, word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
        }
        if (aliasAndCommand.length > 1)
        {
            action.setCommand(aliasAndCommand[1]);
        }
        final String result;
        try
        {
            result = action.execute();
        }
        catch (Exception e)
        {
            return "error: " + e;
        }
        final StringBuilder shown = new StringBuilder("result: ").append(result);
        if (!action.getErrors().isEmpty() || !action.getErrorMessages().isEmpty())
        {
            shown.append("\nerrors: ").append(action.getErrors()).append(' ').append(action.getErrorMessages());
        }
        if (Action.NONE.equals(result) && action instanceof JiraWebActionSupport)
        {
            shown.append("\nredirect: ").append(((JiraWebActionSupport) action).getRedirectUrl());
        }
        for (Element view : (List<Element>) declaration.elements("view"))
        {
            if (result.equals(view.attributeValue("name")))
            {
                shown.append('\n').append(Views.render(view.getTextTrim(), Collections.singletonMap("action", action)).trim());
            }
        }
        return shown.toString();
    }

    /** @return the action of the alias, made as the dispatcher makes it for a request */
    public static ActionSupport action(ExampleHost host, String alias)
    {
        return action(host, declaration(alias));
    }

    /** Makes the action as the host makes the plug-in's objects: by constructor injection. */
    private static ActionSupport action(ExampleHost host, Element declaration)
    {
        try
        {
            return (ActionSupport) host.create(Class.forName(declaration.attributeValue("name")));
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException("Cannot make the action " + declaration.attributeValue("alias"), e);
        }
    }

    private static Element declaration(String alias)
    {
        try
        {
            final Element plugin = new SAXReader().read(ActionCommands.class.getClassLoader().getResource(ExampleHost.DESCRIPTOR)).getRootElement();
            for (Element module : (List<Element>) plugin.elements("webwork1"))
            {
                for (Element action : (List<Element>) module.element("actions").elements("action"))
                {
                    if (alias.equals(action.attributeValue("alias")))
                    {
                        return action;
                    }
                }
            }
            throw new IllegalArgumentException("The plug-in has no action " + alias);
        }
        catch (DocumentException e)
        {
            throw new IllegalStateException("Cannot read the plug-in descriptor", e);
        }
    }

    /** Sets the parameter through the action's setter, converting the text to the setter's type. */
    private static void setParameter(Object action, String name, String value)
    {
        final String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : action.getClass().getMethods())
        {
            if (method.getName().equals(setter) && method.getParameterCount() == 1)
            {
                final Class<?> type = method.getParameterTypes()[0];
                try
                {
                    method.invoke(action, type == String.class ? value
                            : type == boolean.class || type == Boolean.class ? (Object) Boolean.valueOf(value)
                            : type == long.class || type == Long.class ? (Object) Long.valueOf(value)
                            : (Object) Integer.valueOf(value));
                    return;
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException("Cannot set " + name, e);
                }
            }
        }
        throw new IllegalArgumentException("The action has no parameter " + name);
    }
}
