package com.adobe.fmdita.uuid;

import com.adobe.fmdita.common.Environment;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;

/**
 * GUID references name a topic by its node identifier and keep its extension, e.g.
 * "GUID-0b1c...-9e.dita" for /content/dam/topics/a.dita.
 */
public final class UuidUtils {
    public static final String GUID_PREFIX = "GUID-";

    private UuidUtils() {
    }

    /** The topic's GUID reference in UUID mode; otherwise, or when it cannot be had, the path. */
    public static String getUUIDWithExtension(String path, Session session) {
        // Outside UUID mode the path itself is the reference.
        if (!Environment.isUUID()) {
            return path;
        }
        try {
            String extension = FilenameUtils.getExtension(path);
            // A path without an extension gives a bare "GUID-<id>" with no trailing dot.
            return GUID_PREFIX + session.getNode(path).getIdentifier() + (extension.isEmpty() ? "" : "." + extension);
        } catch (RepositoryException e) {
            return path;
        }
    }

    /** The path of the topic a GUID reference names, or null when it is none or names no node. */
    public static String getPathFromUUID(String reference, Session session) {
        if (reference == null || !reference.startsWith(GUID_PREFIX)) {
            return null;
        }
        try {
            // removeExtension drops only the last extension, so "GUID-ab.dita" gives the id "ab".
            String id = FilenameUtils.removeExtension(reference.substring(GUID_PREFIX.length()));
            return session.getNodeByIdentifier(id).getPath();
        } catch (RepositoryException e) {
            // Unknown identifiers and repository errors both give null.
            return null;
        }
    }
}
