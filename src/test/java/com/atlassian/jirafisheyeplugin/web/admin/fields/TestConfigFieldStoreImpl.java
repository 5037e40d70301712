/*
 * Checks which FishEyeProperties call ConfigFieldStoreImpl makes for each field. A field whose
 * shouldStore is false gets no call, a field with text is written with setString, and a field with
 * an empty or null value is removed with removeProperty. A jMock proxy stands in for the
 * properties, and each expectation names the exact method and arguments. storeAll is checked to
 * treat every field in a mixed list the same way.
 */
package com.atlassian.jirafisheyeplugin.web.admin.fields;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.core.util.collection.EasyList;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeProperties;

import java.util.List;

import org.jmock.Mock;
import org.mockito.Mockito;

public class TestConfigFieldStoreImpl extends AbstractFishEyePluginTest
{
    /**
     * These fixtures are static and shared by every test, so none of them may have its value
     * changed through setValue.
     */
    private static final ConfigField storeMe = new MockConfigField("storeMe", "val", true);
    private static final ConfigField storeMeToo = new MockConfigField("storeMeToo", "val2", true);
    /**
     * An empty string and null both count as no value, and both must lead to removal.
     */
    private static final ConfigField removeMe = new MockConfigField("removeMe", "", true);
    private static final ConfigField removeMeToo = new MockConfigField("removeMeToo", null, true);
    private static final ConfigField dontStoreMe = new MockConfigField("dontStoreMe", "val", false);
    private static final ApplicationLink link = Mockito.mock(ApplicationLink.class);

    Mock mockProperties;
    FishEyeProperties properties;

    ConfigFieldStoreImpl store;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        mockProperties = new Mock(FishEyeProperties.class);
        properties = (FishEyeProperties) mockProperties.proxy();
        // A new store over a new proxy is built for each test, so expectations never carry over
        // between tests.
        store = new ConfigFieldStoreImpl(properties);
    }

    public void testStoreDontStore()
    {
        // No expectations are set, so any call the store makes on the jMock proxy fails the test.
        store.store(dontStoreMe, link);
    }

    public void testStoreDoStore()
    {
        mockProperties.expects(once()).method("setString").with(eq("storeMe"), eq("val"));
        store.store(storeMe, link);
    }

    public void testStoreRemoveEmptyStringValue()
    {
        mockProperties.expects(once()).method("removeProperty").with(eq("removeMe"));
        store.store(removeMe, link);
    }

    public void testStoreRemoveNullValue()
    {
        mockProperties.expects(once()).method("removeProperty").with(eq("removeMeToo"));
        store.store(removeMeToo, link);
    }

    public void testStoreAll()
    {
        // Mixes all three cases; dontStoreMe has no matching expectation, so a write or removal
        // for it fails the test.
        final List<ConfigField> fields = EasyList.build(storeMe, dontStoreMe, removeMe, storeMeToo, removeMeToo);
        mockProperties.expects(once()).method("setString").with(eq("storeMe"), eq("val"));
        mockProperties.expects(once()).method("removeProperty").with(eq("removeMe"));
        mockProperties.expects(once()).method("setString").with(eq("storeMeToo"), eq("val2"));
        mockProperties.expects(once()).method("removeProperty").with(eq("removeMeToo"));
        store.storeAll(fields, link);
    }

    /**
     * Records what the store asks of it. store goes to setString with the key and value, and
     * remove goes to removeProperty with the key, so the expectations show which branch the store
     * took.
     */
    private static class MockConfigField implements ConfigField
    {
        String key;
        String value;
        boolean shouldStore;

        private MockConfigField(String key, String value, boolean shouldStore)
        {
            this.key = key;
            this.value = value;
            this.shouldStore = shouldStore;
        }

        public String getKey()
        {
            return key;
        }

        public String getValue()
        {
            return value;
        }

        public boolean isGlobal()
        {
            return false;
        }

        public void setValue(String value)
        {
            this.value = value;
        }

        public void validate()
        {
        }

        public void normalise()
        {
        }

        public boolean shouldStore()
        {
            return shouldStore;
        }

        public void store(FishEyeProperties properties, ApplicationLink link)
        {
            properties.setString(getKey(), getValue());
        }

        public String retrieve(FishEyeProperties properties, ApplicationLink link)
        {
            return "retrieved:" + value;
        }

        public void remove(FishEyeProperties properties, ApplicationLink link)
        {
            properties.removeProperty(key);
        }
    }

}
