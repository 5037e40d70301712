package com.atlassian.jirafisheyeplugin.web.issuetabpanel.generic;

import com.atlassian.jira.issue.tabpanels.GenericMessageAction;

/**
 * A message entry of an issue tab whose text can be read back.
 */
public class SimpleGenericMessageAction extends GenericMessageAction
{
    private final String messageText;

    public SimpleGenericMessageAction(String messageText)
    {
        super(messageText);
        this.messageText = messageText;
    }

    public String getMessageText()
    {
        return messageText;
    }
}
