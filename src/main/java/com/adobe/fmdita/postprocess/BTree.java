package com.adobe.fmdita.postprocess;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.jackrabbit.commons.JcrUtils;

/**
 * An index of one property per key under a root node, spread over 256 child nodes chosen by the
 * key's hash, so that no single node holds every key.
 */
public class BTree {
    private final Node root;

    public BTree(Node root) {
        this.root = root;
    }

    /** The node that holds the key, created when missing. */
    public Node getBTreeNodeForKey(String key) throws RepositoryException {
        // The bucket node is created as nt:unstructured on first use.
        return JcrUtils.getOrAddNode(root, bucket(key), "nt:unstructured");
    }

    public void addPropertyToNode(Node node, String key, Value value) throws RepositoryException {
        node.setProperty(key, value);
    }

    /** The key's property, or null when the index has no such key. */
    public Property getProperty(String key) throws RepositoryException {
        String bucket = bucket(key);
        // Reads never create a bucket, so looking up an unknown key leaves the tree unchanged.
        return root.hasNode(bucket) && root.getNode(bucket).hasProperty(key) ? root.getNode(bucket).getProperty(key) : null;
    }

    private static String bucket(String key) {
        // Low 8 bits of the hash as two hex digits, "00" to "ff". Masking also covers negative
        // hashes: a hash of 0x1234 goes to "34", and -1 goes to "ff".
        return String.format("%02x", key.hashCode() & 0xff);
    }
}
