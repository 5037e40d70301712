/* Stand-in for the host's (Jira) API: only the members the plug-in calls. */
package com.atlassian.jira.config.util;

public interface AttachmentPathManager
{
    /** @return the directory the host keeps the issues' attachments in */
    String getAttachmentPath();
}
