/*
 * Writes the given content as UTF-8 to a new temporary file that is deleted when the JVM exits. It
 * keeps that content together with the file's URI, so a test can point an entity at the URI and
 * then look for the content in a parser's output.
 */
package com.atlassian.jirafisheyeplugin;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Puts some content where an external XML entity can reach it: a temporary file on this machine.
 */
public class XxeInjector
{
    private final String xxeContent;
    private final URI uri;

    private XxeInjector(String xxeContent, URI uri)
    {
        this.xxeContent = xxeContent;
        this.uri = uri;
    }

    public static XxeInjector fromContent(String content)
    {
        try
        {
            final File file = File.createTempFile("xxe", ".txt");
            file.deleteOnExit();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return new XxeInjector(content, file.toURI());
        }
        catch (IOException e)
        {
            // An I/O failure is rethrown unchecked, so callers such as Xxe's no-argument
            // constructor need not handle it.
            throw new IllegalStateException(e);
        }
    }

    public String getXxeContent()
    {
        return xxeContent;
    }

    public URI getUri()
    {
        return uri;
    }
}
