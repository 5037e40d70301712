/*
 * Builds the test document by inserting a DOCTYPE that declares the entity xxe as a SYSTEM
 * reference to the injector's file URI. toInputStream places the DOCTYPE after any XML
 * declaration, since a declaration must come first, and encodes the result as UTF-8.
 */
package com.atlassian.jirafisheyeplugin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * An XML document that references an external entity (&xxe;), for checking that a parser does
 * not expand it.
 */
public class Xxe
{
    private static final String DEFAULT_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r><value>&xxe;</value></r>\n";

    private final XxeInjector injector;
    private final String xml;

    public Xxe()
    {
        this(XxeInjector.fromContent("XXE_CONTENT_MUST_NOT_APPEAR"), DEFAULT_XML);
    }

    public Xxe(XxeInjector injector, String xml)
    {
        this.injector = injector;
        this.xml = xml;
    }

    public XxeInjector getInjector()
    {
        return injector;
    }

    public InputStream toInputStream()
    {
        final String doctype = "<!DOCTYPE r [<!ENTITY xxe SYSTEM \"" + injector.getUri() + "\">]>\n";
        // With the default text, the insertion point is the index of ?> plus 2, just past the
        // declaration. Without a declaration, the DOCTYPE goes at index 0.
        final int declarationEnd = xml.startsWith("<?xml") ? xml.indexOf("?>") + 2 : 0;
        final String document = xml.substring(0, declarationEnd) + doctype + xml.substring(declarationEnd);
        return new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8));
    }
}
