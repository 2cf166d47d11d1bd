// Stand-in for the host's API: finds a user's profile.
package com.adobe.granite.security.user;

import org.apache.jackrabbit.api.security.user.Authorizable;

public interface UserPropertiesManager {
    UserProperties getUserProperties(Authorizable authorizable, String relativePath);
}
