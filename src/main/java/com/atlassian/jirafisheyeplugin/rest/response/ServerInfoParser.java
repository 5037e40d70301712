/*
 * Hands the whole response root to ServerInfo.fromElement and wraps its one result in an immutable
 * single-element list.
 */
package com.atlassian.jirafisheyeplugin.rest.response;

import java.util.Collections;
import java.util.List;

import com.atlassian.jirafisheyeplugin.domain.fisheye.ServerInfo;

/**
 * Reads the server's {@code <serverInfo>} answer.
 */
public class ServerInfoParser implements ResponseParser<ServerInfo>
{
    public List<ServerInfo> parse(FishEyeDocumentHolder document)
    {
        return Collections.singletonList(ServerInfo.fromElement(document.getResponse()));
    }
}
