/*
 * An OSGi component that keeps the injected resolver factory and opens a new service login each
 * time a resolver is requested.
 */
package com.adobe.fmdita.common;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * Service that hands out service-user resolvers to be closed by try-with-resources.
 */
@Component
@Service(ClosableResourceFactory.class)
public class ClosableResourceFactory {
    @Reference
    private ResourceResolverFactory resolverFactory;

    /**
     * Each call logs in anew. A failed service login reaches the caller as LoginException.
     */
    public ClosableResolver getResolver(String subService) throws LoginException {
        return new ClosableResolver(resolverFactory, subService);
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    /**
     * The field is cleared only when the departing factory is the one held, so a factory bound
     * later is kept.
     */
    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }
}
