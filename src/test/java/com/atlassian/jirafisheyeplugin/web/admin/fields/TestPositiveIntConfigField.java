/*
 * Validates PositiveIntConfigField against a fresh SimpleErrorCollection. A negative value or
 * non-numeric text each adds exactly one error under the field's key, with its text looked up from
 * the given i18n key, while a positive number adds none.
 */
package com.atlassian.jirafisheyeplugin.web.admin.fields;

import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ImmutableMap;

import junit.framework.TestCase;

public class TestPositiveIntConfigField extends TestCase
{
    public void testValidateNegativeNumber()
    {
        SimpleErrorCollection e = new SimpleErrorCollection();
        // Only this key is mapped, so the message checked below proves which i18n key validate
        // used for -4.
        I18nHelper i18n = I18nHelperMocker.withStrings(ImmutableMap.of("fisheye.error.negative.number", "No negatives!"));
        PositiveIntConfigField field = new PositiveIntConfigField("test key", "-4", true, i18n, e);
        field.validate();
        assertTrue(e.hasAnyErrors());
        assertEquals(1, e.getErrorCount());
        assertEquals("No negatives!", e.getErrorMessage("test key"));
    }

    public void testValidateNotANumber()
    {
        SimpleErrorCollection e = new SimpleErrorCollection();
        I18nHelper i18n = I18nHelperMocker.withStrings(ImmutableMap.of("fisheye.error.invalid.number", "NaN!"));
        PositiveIntConfigField field = new PositiveIntConfigField("test key", "fourteen", true, i18n, e);
        field.validate();
        assertTrue(e.hasAnyErrors());
        assertEquals(1, e.getErrorCount());
        assertEquals("NaN!", e.getErrorMessage("test key"));
    }

    public void testValidatePositiveInt()
    {
        SimpleErrorCollection e = new SimpleErrorCollection();
        // The i18n helper is null, so the valid path must finish without looking up any message.
        PositiveIntConfigField field = new PositiveIntConfigField("test key", "5", true, null, e);
        field.validate();
        assertFalse(e.hasAnyErrors());
    }

}
