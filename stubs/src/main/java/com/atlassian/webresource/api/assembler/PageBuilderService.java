/* Stand-in for the host's web-resource API: only the members the plug-in calls. */
package com.atlassian.webresource.api.assembler;

/** Builds the page of the current request. */
public interface PageBuilderService
{
    /** @return the assembler of the current request's page */
    WebResourceAssembler assembler();
}
