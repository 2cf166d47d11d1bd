/*
 * Walks a node's children and wraps each one as a NodeHolder; nextNode fails like the JCR iterator
 * when no child is left.
 */
package com.adobe.fmdita.common;

import javax.jcr.NodeIterator;

public class NodeHolderIterator {
    private final NodeIterator nodes;

    NodeHolderIterator(NodeIterator nodes) {
        this.nodes = nodes;
    }

    public boolean hasNext() {
        return nodes.hasNext();
    }

    public NodeHolder nextNode() {
        return new NodeHolder(nodes.nextNode());
    }
}
