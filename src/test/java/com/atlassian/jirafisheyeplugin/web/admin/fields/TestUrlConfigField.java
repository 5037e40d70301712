package com.atlassian.jirafisheyeplugin.web.admin.fields;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ImmutableMap;

import junit.framework.TestCase;

public class TestUrlConfigField extends TestCase
{
    /**
     * Tests that we can ensure a trailing slash is present.
     */
    public void testNormaliseTrailingSlashNeeded()
    {
        UrlConfigField field = new UrlConfigField(null, "http://localhost/fisheye", true, null, null, false);
        assertEquals("http://localhost/fisheye/", field.getValue());
    }

    /**
     * Tests that we will not add a double trailing slash.
     */
    public void testNormaliseTrailingSlashNotNeeded()
    {
        UrlConfigField field = new UrlConfigField(null, "http://localhost/fisheye/", true, null, null, false);
        assertEquals("http://localhost/fisheye/", field.getValue());
    }

    /**
     * Tests that specifying a required url that is supplied works.
     */
    public void testValidateRequiredUrlSupplied()
    {
        ErrorCollection e = new SimpleErrorCollection();
        // The helper is null, so a valid required URL must not look up any message.
        UrlConfigField field = new UrlConfigField(null, "http://localhost/fisheye/", true, null, e, true);
        field.validate();
        assertFalse(e.hasAnyErrors());
    }

    /**
     * Tests that specifying a required url that is not supplied reports on errors.
     * We mock the I18n just to make sure our key is used.
     */
    public void testValidateRequiredUrlNotSupplied()
    {
        SimpleErrorCollection e = new SimpleErrorCollection();

        I18nHelper i18n = I18nHelperMocker.withStrings(ImmutableMap.of("fisheye.config.error.url", "Give me a url!"));
        // An empty string counts as not supplied. Exactly one error is recorded, so no protocol
        // error is added on top.
        UrlConfigField field = new UrlConfigField("test key", "", true, i18n, e, true);
        field.validate();
        assertTrue(e.hasAnyErrors());
        assertEquals(1, e.getErrorCount());
        assertEquals("Give me a url!", e.getErrorMessage("test key"));
    }

    /**
     * Tests that specifying a non-required url that is supplied works.
     */
    public void testValidateNotRequiredUrl()
    {
        ErrorCollection e = new SimpleErrorCollection();
        UrlConfigField field = new UrlConfigField(null, "http://localhost/fisheye/", true, null, e, false);
        field.validate();
        assertFalse(e.hasAnyErrors());
    }

    /**
     * Tests that specifying a non-required url that is not supplied is OK.
     */
    public void testValidateNotRequiredUrlNotSupplied()
    {
        ErrorCollection e = new SimpleErrorCollection();
        // A null value on an optional field passes, and construction tolerates null.
        UrlConfigField field = new UrlConfigField(null, null, true, null, e, false);
        field.validate();
        assertFalse(e.hasAnyErrors());
    }

    /**
     * Tests that specifying a required url without a valid protocol does not work.
     */
    public void testValidateRequiredUrlNoProtocolSpecified()
    {
        SimpleErrorCollection e = new SimpleErrorCollection();
        I18nHelper i18n = I18nHelperMocker.withStrings(ImmutableMap.of("fisheye.config.error.url.missing.protocol", "No protocol!"));
        // A scheme-relative "//fisheye/url" is rejected for lacking a protocol.
        UrlConfigField field = new UrlConfigField("test key", "//fisheye/url", true, i18n, e, true);
        field.validate();
        assertTrue(e.hasAnyErrors());
        assertEquals(1, e.getErrorCount());
        assertEquals("No protocol!", e.getErrorMessage("test key"));
    }

    /**
     * Tests that specifying a non-required url without protocol does not work.
     */
    public void testValidateNotRequiredUrlNoProtocolSpecified()
    {
        SimpleErrorCollection e = new SimpleErrorCollection();
        I18nHelper i18n = I18nHelperMocker.withStrings(ImmutableMap.of("fisheye.config.error.url.missing.protocol", "No protocol!"));
        // The protocol check still applies when the field is optional: any non-empty value needs
        // one.
        UrlConfigField field = new UrlConfigField("test key", "myfisheyeinstance", true, i18n, e, false);
        field.validate();
        assertTrue(e.hasAnyErrors());
        assertEquals(1, e.getErrorCount());
        assertEquals("No protocol!", e.getErrorMessage("test key"));
    }
}
