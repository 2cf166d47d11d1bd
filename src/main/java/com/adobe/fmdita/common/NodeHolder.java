/*
 * Each navigation call wraps the JCR node it reaches in a new holder, and getNodes wraps the child
 * iterator in a NodeHolderIterator. getJcrNode exposes the node for direct JCR calls. Writes only
 * change the session, and saving is left to the session's owner, e.g. State.save.
 */
package com.adobe.fmdita.common;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.commons.JcrUtils;

/**
 * A repository node of the review data. The calls that declare no exception report repository
 * failures as IllegalStateException.
 */
public class NodeHolder {
    private final Node node;

    /**
     * Package-private, so holders are created only by classes of this package, such as
     * ReviewDataManager, State and NodeHolderIterator.
     */
    NodeHolder(Node node) {
        this.node = node;
    }

    /** The child node, or null when there is none. */
    public NodeHolder getNode(String name) {
        try {
            // hasNode is checked first, so a missing child gives null rather than a
            // PathNotFoundException.
            return node.hasNode(name) ? new NodeHolder(node.getNode(name)) : null;
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An existing child is returned whatever its type; the type is used only when the node is
     * created here.
     */
    public NodeHolder getOrAddNode(String name, String type) throws RepositoryException {
        return new NodeHolder(JcrUtils.getOrAddNode(node, name, type));
    }

    public NodeHolder addNode(String name, String type) throws RepositoryException {
        return new NodeHolder(node.addNode(name, type));
    }

    /**
     * The new child takes the type that the parent's node type definition assigns.
     */
    public NodeHolder addNode(String name) {
        try {
            return new NodeHolder(node.addNode(name));
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A null value removes the property. */
    public void setProperty(String name, String value) {
        try {
            node.setProperty(name, value);
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setProperty(String name, long value) {
        try {
            node.setProperty(name, value);
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setProperty(String name, boolean value) {
        try {
            node.setProperty(name, value);
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unlike the other setters, this one passes RepositoryException to the caller.
     */
    public void setProperty(String name, Binary value) throws RepositoryException {
        node.setProperty(name, value);
    }

    public String getPath() {
        try {
            return node.getPath();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    public NodeHolderIterator getNodes() {
        try {
            return new NodeHolderIterator(node.getNodes());
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean hasProperty(String name) {
        try {
            return node.hasProperty(name);
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The property as a string, or null when there is none. */
    public String getString(String name) {
        try {
            // Reading a multi-valued property with getString fails, and that failure surfaces here
            // as IllegalStateException.
            return node.hasProperty(name) ? node.getProperty(name).getString() : null;
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Declares RepositoryException instead of wrapping it, unlike getPath.
     */
    public String getName() throws RepositoryException {
        return node.getName();
    }

    /**
     * The raw node is returned, and JCR calls made on it skip the exception wrapping.
     */
    public Node getJcrNode() {
        return node;
    }
}
