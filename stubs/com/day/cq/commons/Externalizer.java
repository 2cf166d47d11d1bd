// Stand-in for the host's API: turns a repository path into a link on the author server.
package com.day.cq.commons;

import org.apache.sling.api.resource.ResourceResolver;

public interface Externalizer {
    String authorLink(ResourceResolver resolver, String path);
}
