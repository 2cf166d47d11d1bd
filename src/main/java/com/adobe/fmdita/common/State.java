/*
 * Wraps one JCR session and is passed to ReviewDataManager, so review reads and writes share it
 * until save persists them.
 */
package com.adobe.fmdita.common;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

/**
 * The session the review data is read and written with.
 */
public class State {
    private final Session session;

    public State(Session session) {
        this.session = session;
    }

    public ValueFactory getValueFactory() throws RepositoryException {
        return session.getValueFactory();
    }

    /**
     * Saves every pending change of the session, not only the review data.
     */
    public void save() throws RepositoryException {
        session.save();
    }

    public Session getSession() {
        return session;
    }

    public Node getJCRNode(String absPath) throws RepositoryException {
        return session.getNode(absPath);
    }

    /**
     * Fails with PathNotFoundException when nothing exists at absPath, unlike
     * ReviewDataManager.getReviewNode, which gives null.
     */
    public NodeHolder getNode(String absPath) throws RepositoryException {
        return new NodeHolder(session.getNode(absPath));
    }
}
