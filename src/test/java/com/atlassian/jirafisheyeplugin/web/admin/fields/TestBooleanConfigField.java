package com.atlassian.jirafisheyeplugin.web.admin.fields;

import junit.framework.TestCase;

public class TestBooleanConfigField extends TestCase {
    /**
     * Test normalising data string "true" will provide "1"
     */
    public void testNormaliseToTrue()
    {
        // The value is read right after construction with no normalise() call, so construction
        // already yields "1" or "0".
        BooleanConfigField field = new BooleanConfigField(null, "true", false, null, null);
        assertEquals("1", field.getValue());
    }

    /**
     * Test normalising data string "false" will provide "0"
     */
    public void testNormaliseToFalse()
    {
        BooleanConfigField field = new BooleanConfigField(null, "false", false, null, null);
        assertEquals("0", field.getValue());
    }

    /**
     * Test normalising invalid data will result in false
     */
    public void testNormaliseToDefaultFromInvalidData()
    {
        // An unrecognised string falls back to "0" and raises no error.
        BooleanConfigField field = new BooleanConfigField(null, "FileNotFound", false, null, null);
        assertEquals("0", field.getValue());
    }
}
