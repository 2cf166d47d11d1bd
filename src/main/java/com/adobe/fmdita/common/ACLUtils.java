/*
 * Adds allow entries for a user's principal to the access control of repository paths.
 */
package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.commons.jackrabbit.authorization.AccessControlUtils;

public final class ACLUtils {
    private ACLUtils() {
    }

    /** Allows the privileges to the user on each path that exists; the caller saves. */
    public static void assignPermissionsToUser(Authorizable user, String[] paths, Privilege[] privileges, Session session)
            throws RepositoryException {
        // Paths that do not exist are skipped instead of causing a failure.
        for (String path : paths) {
            if (session.nodeExists(path)) {
                // true makes each entry an allow entry, not a deny entry.
                AccessControlUtils.addAccessControlEntry(session, path, user.getPrincipal(), privileges, true);
            }
        }
    }
}
