/*
 * Exercises the condition factory in both directions: reading a stored descriptor's args into
 * template parameters through getVelocityParams, and turning submitted form arguments into
 * descriptor params through getDescriptorParams. Each test builds its own input, makes one factory
 * call and asserts only on the "isCodeCommitted" entry. Tests that read a descriptor also check,
 * through the mock descriptor's flag, that getArgs was consulted.
 */
package com.atlassian.jirafisheyeplugin.domain.workflow;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jirafisheyeplugin.AbstractFishEyePluginTest;
import com.opensymphony.workflow.loader.MockConditionDescriptor;

import java.util.HashMap;
import java.util.Map;

public class TestWorkflowCodeCommittedConditionFactoryImpl extends AbstractFishEyePluginTest
{
    private WorkflowCodeCommittedConditionFactory factory;

    /**
     * Passed as the resource name to every getVelocityParams call; no assertion depends on it.
     */
    private static final String RESOURCE_NAME = "CodeCommittedCondition";

    public TestWorkflowCodeCommittedConditionFactoryImpl()
    {
        factory = new WorkflowCodeCommittedConditionFactory();
    }

    public void testGetVelocityParamsNoDescriptor()
    {
        // A null descriptor must give an empty map rather than null, since isEmpty is called on
        // the result.
        Map params = factory.getVelocityParams(RESOURCE_NAME, null);
        assertTrue(params.isEmpty());
    }

    public void testGetVelocityParamsNotConfigured()
    {
        MockConditionDescriptor descriptor = new MockConditionDescriptor();
        // With empty args the key must simply be absent, yet getArgs must still have been read, as
        // the mock's flag records.
        descriptor.setArgs(new HashMap<String, Object>());
        Map params = factory.getVelocityParams(RESOURCE_NAME, descriptor);
        assertNull(params.get("isCodeCommitted"));
        assertTrue(descriptor.isGetArgs_called());
    }

    public void testGetVelocityParamsConfiguredCodeRequired()
    {
        MockConditionDescriptor descriptor = new MockConditionDescriptor();
        // Descriptor args hold plain strings, and the value is expected back unchanged.
        descriptor.setArgs(EasyMap.build("isCodeCommitted", "true"));
        Map params = factory.getVelocityParams(RESOURCE_NAME, descriptor);
        assertEquals("true", params.get("isCodeCommitted"));
        assertTrue(descriptor.isGetArgs_called());
    }

    public void testGetVelocityParamsConfiguredCodeProhibited()
    {
        MockConditionDescriptor descriptor = new MockConditionDescriptor();
        descriptor.setArgs(EasyMap.build("isCodeCommitted", "false"));
        Map params = factory.getVelocityParams(RESOURCE_NAME, descriptor);
        assertEquals("false", params.get("isCodeCommitted"));
        assertTrue(descriptor.isGetArgs_called());
    }

    public void testGetDescriptorParamsCodeRequired()
    {
        // Form arguments arrive as String arrays, so the factory must unwrap the one element into
        // a plain string.
        Map args = EasyMap.build("isCodeCommitted", new String[]{"true"});
        Map descriptorParams = factory.getDescriptorParams(args);
        assertEquals("true", descriptorParams.get("isCodeCommitted"));
    }

    public void testGetDescriptorParamsCodeProhibited()
    {
        Map args = EasyMap.build("isCodeCommitted", new String[]{"false"});
        Map descriptorParams = factory.getDescriptorParams(args);
        assertEquals("false", descriptorParams.get("isCodeCommitted"));
    }

    public void testGetDescriptorParamsCodeDefaultToFalse()
    {
        // An empty array and a missing key must both default to "false".
        Map args = EasyMap.build("isCodeCommitted", new String[]{});
        Map descriptorParams = factory.getDescriptorParams(args);
        assertEquals("false", descriptorParams.get("isCodeCommitted"));

        args = new HashMap<String, Object>();
        descriptorParams = factory.getDescriptorParams(args);
        assertEquals("false", descriptorParams.get("isCodeCommitted"));
    }
}
