/*
 * Stand-in for a library bundled with the host (OSWorkflow, in the version the host bundles): a
 * transition's restriction, which holds its conditions in one ConditionsDescriptor. It takes the
 * place of the older class of the served OSWorkflow jar, which lacks that member; only the members
 * the plug-in and the example host call.
 */
package com.opensymphony.workflow.loader;

import java.io.PrintWriter;

public class RestrictionDescriptor extends AbstractDescriptor
{
    private ConditionsDescriptor conditionsDescriptor;

    public ConditionsDescriptor getConditionsDescriptor()
    {
        return conditionsDescriptor;
    }

    public void setConditionsDescriptor(ConditionsDescriptor conditionsDescriptor)
    {
        this.conditionsDescriptor = conditionsDescriptor;
    }

    /** Writes {@code <restrict-to>} with the conditions. */
    public void writeXML(PrintWriter out, int indent)
    {
        out.println("<restrict-to>");
        if (conditionsDescriptor != null)
        {
            conditionsDescriptor.writeXML(out, indent + 1);
        }
        out.println("</restrict-to>");
    }
}
