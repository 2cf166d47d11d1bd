// Stand-in for the host's profile service: a profile is the node under the user's home (for
// example "profile") with givenName, familyName, email and a photos child, read through the
// resolver it was adapted from.
package com.adobe.granite.security.user;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;

public class ProfileUserPropertiesManager implements UserPropertiesManager {
    private final ResourceResolver resolver;

    public ProfileUserPropertiesManager(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public UserProperties getUserProperties(Authorizable authorizable, String relativePath) {
        try {
            Resource profile = resolver.getResource(authorizable.getPath() + "/" + relativePath);
            if (profile == null) {
                return null;
            }
            String id = authorizable.getID();
            return new UserProperties() {
                public Resource getResource(String path) {
                    return profile.getChild(path);
                }

                public String getDisplayName() {
                    ValueMap values = profile.getValueMap();
                    String name = (values.get("givenName", "") + " " + values.get("familyName", "")).trim();
                    return name.isEmpty() ? id : name;
                }
            };
        } catch (RepositoryException e) {
            return null;
        }
    }
}
