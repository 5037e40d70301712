/*
 * Adapts a Jira web action for the plug-in. The logged-in user is read from the injected
 * authentication context. Two adapters expose the action's own texts and error store through
 * Jira's I18nHelper and ErrorCollection interfaces, so form-field objects built on those
 * interfaces read the action's texts and write their errors straight back into the action.
 */
package com.atlassian.jirafisheyeplugin.web;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The base of the plug-in's web actions: the user comes from the injected authentication context,
 * and the views get HTML escaping.
 */
public abstract class JiraPluginWebActionSupport extends JiraWebActionSupport
{
    protected final JiraAuthenticationContext authenticationContext;

    protected JiraPluginWebActionSupport(JiraAuthenticationContext authenticationContext)
    {
        this.authenticationContext = authenticationContext;
    }

    /**
     * Overrides the base action's lookup so that the user comes from the context passed to the
     * constructor.
     */
    @Override
    public ApplicationUser getLoggedInUser()
    {
        return authenticationContext.getLoggedInUser();
    }

    /** @return the value's text, escaped for HTML */
    public String encodeHtml(Object value)
    {
        // String.valueOf turns null into the text "null", so a null value is shown as that word
        // rather than as empty text.
        return StringEscapeUtils.escapeHtml4(String.valueOf(value));
    }

    /** @return the action's texts (its {@link #getText(String)}) as an I18nHelper, for the form fields */
    protected I18nHelper getActionI18nHelper()
    {
        // Each call builds a new adapter with no state of its own, and every lookup goes back to
        // the action.
        return new I18nHelper()
        {
            public String getText(String key)
            {
                return JiraPluginWebActionSupport.this.getText(key);
            }

            public String getText(String key, String value1)
            {
                return format(key, value1);
            }

            public String getText(String key, String value1, String value2)
            {
                return format(key, value1, value2);
            }

            public String getText(String key, String value1, String value2, String value3)
            {
                return format(key, value1, value2, value3);
            }

            public String getText(String key, String value1, String value2, String value3, String value4)
            {
                return format(key, value1, value2, value3, value4);
            }

            // Here getText(key) is the adapter's one-argument method, which delegates to the
            // action. MessageFormat then fills {0}, {1} and so on from the values: "{0} of {1}"
            // with "3" and "5" gives "3 of 5".
            private String format(String key, Object... values)
            {
                return MessageFormat.format(getText(key), values);
            }
        };
    }

    /** @return the action's errors as an ErrorCollection, for the form fields */
    protected ErrorCollection getActionErrorCollection()
    {
        // Errors added through this adapter land in the action itself, so the action's
        // hasAnyErrors and its views see them.
        return new ErrorCollection()
        {
            public void addError(String field, String message)
            {
                JiraPluginWebActionSupport.this.addError(field, message);
            }

            public void addErrorMessage(String message)
            {
                JiraPluginWebActionSupport.this.addErrorMessage(message);
            }

            public void addErrorMessages(Collection<String> messages)
            {
                for (String message : messages)
                {
                    addErrorMessage(message);
                }
            }

            public Collection<String> getErrorMessages()
            {
                return JiraPluginWebActionSupport.this.getErrorMessages();
            }

            public Map<String, String> getErrors()
            {
                return JiraPluginWebActionSupport.this.getErrors();
            }

            public boolean hasAnyErrors()
            {
                return JiraPluginWebActionSupport.this.hasAnyErrors();
            }
        };
    }
}
