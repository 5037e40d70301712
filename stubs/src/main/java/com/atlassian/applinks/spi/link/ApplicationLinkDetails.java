/* Stand-in for the host's application-links SPI: only the members the plug-in calls. */
package com.atlassian.applinks.spi.link;

import java.net.URI;

/** The details of a new application link. */
public final class ApplicationLinkDetails
{
    private final String name;
    private final URI displayUrl;
    private final URI rpcUrl;
    private final boolean primary;

    private ApplicationLinkDetails(Builder builder)
    {
        this.name = builder.name;
        this.displayUrl = builder.displayUrl;
        this.rpcUrl = builder.rpcUrl;
        this.primary = builder.primary;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public String getName()
    {
        return name;
    }

    public URI getDisplayUrl()
    {
        return displayUrl;
    }

    public URI getRpcUrl()
    {
        return rpcUrl;
    }

    public boolean isPrimary()
    {
        return primary;
    }

    public static final class Builder
    {
        private String name;
        private URI displayUrl;
        private URI rpcUrl;
        private boolean primary;

        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        public Builder displayUrl(URI displayUrl)
        {
            this.displayUrl = displayUrl;
            return this;
        }

        public Builder rpcUrl(URI rpcUrl)
        {
            this.rpcUrl = rpcUrl;
            return this;
        }

        public Builder isPrimary(boolean primary)
        {
            this.primary = primary;
            return this;
        }

        public ApplicationLinkDetails build()
        {
            return new ApplicationLinkDetails(this);
        }
    }
}
