package com.adobe.fmdita.common;

import java.util.Collections;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * A service-user resource resolver, closed by try-with-resources.
 */
public class ClosableResolver implements AutoCloseable {
    private final ResourceResolver resolver;

    public ClosableResolver(ResourceResolverFactory factory, String subService) throws LoginException {
        // If the login fails, the constructor throws and there is nothing to close.
        resolver = factory.getServiceResourceResolver(
                Collections.singletonMap(ResourceResolverFactory.SUBSERVICE, (Object) subService));
    }

    public ResourceResolver getResolver() {
        return resolver;
    }

    /** Callers may already have closed the resolver or logged out its session. */
    @Override
    public void close() {
        try {
            // A resolver that is already closed is not live, so it is not closed a second time.
            if (resolver.isLive()) {
                resolver.close();
            }
        } catch (RuntimeException e) {
            // already released by the caller
        }
    }
}
