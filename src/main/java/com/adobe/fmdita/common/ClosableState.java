package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.jcr.api.SlingRepository;

/**
 * A service-user session of the repository, logged out by try-with-resources.
 */
public class ClosableState implements AutoCloseable {
    private final Session session;

    /** workspace null means the default workspace. */
    public ClosableState(String userId, SlingRepository repository, String workspace) throws RepositoryException {
        // Throws if the service user cannot log in, and no session is held then.
        session = repository.loginService(userId, workspace);
    }

    public Session getSession() {
        return session;
    }

    @Override
    public void close() {
        // Closing twice does nothing, because a logged-out session is not live.
        if (session.isLive()) {
            session.logout();
        }
    }
}
