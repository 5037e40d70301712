package com.atlassian.jirafisheyeplugin.web.admin.fields;

import junit.framework.TestCase;

public class TestPasswordConfigField extends TestCase
{
    /**
     * Tests that we ALWAYS store the field if the value is updated.
     */
    public void testShouldStoreUpdated()
    {
        PasswordConfigField field = new PasswordConfigField("test key", "test password", true, null, null);
        assertTrue(field.shouldStore());
    }

    /**
     * Tests that we don't store the value if it is just the generic mask
     */
    public void testShouldStoreMask()
    {
        // A value equal to the eight-asterisk mask is not stored. Resubmitting a form that shows
        // the mask therefore leaves the saved password as it was.
        PasswordConfigField field = new PasswordConfigField("test key", "********", true, null, null);
        assertFalse(field.shouldStore());
    }

}
