// Stand-in for the host's API: a user's profile.
package com.adobe.granite.security.user;

import org.apache.sling.api.resource.Resource;

public interface UserProperties {
    Resource getResource(String relativePath);

    String getDisplayName();
}
