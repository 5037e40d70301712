/* Stand-in for the host's web-resource API: only the members the plug-in calls. */
package com.atlassian.webresource.api.assembler;

/** Gathers the web resources (scripts, styles) a page needs. */
public interface WebResourceAssembler
{
}
