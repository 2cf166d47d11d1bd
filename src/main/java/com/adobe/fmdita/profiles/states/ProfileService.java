package com.adobe.fmdita.profiles.states;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;

/**
 * Document states of topics and maps, kept as the docstate of their jcr:content/metadata.
 */
public final class ProfileService {
    private ProfileService() {
    }

    /** Sets the document state of each path; the caller saves. */
    public static void setdocstates(String[] paths, String state, Session session) throws RepositoryException {
        for (String path : paths) {
            // A missing metadata node is added. A missing path or jcr:content throws, after
            // earlier paths were already set.
            JcrUtils.getOrAddNode(session.getNode(path + "/jcr:content"), "metadata", "nt:unstructured")
                    .setProperty("docstate", state);
        }
    }
}
