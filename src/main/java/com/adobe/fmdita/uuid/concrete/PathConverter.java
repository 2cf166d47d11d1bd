package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;

import javax.jcr.Session;

/**
 * Converts references to repository paths; a reference that names no node stays as it is.
 */
public class PathConverter {
    private final Session session;

    private PathConverter(Session session) {
        this.session = session;
    }

    /**
     * A new converter per call, bound to the given session.
     */
    public static PathConverter getinstance(Session session) {
        return new PathConverter(session);
    }

    public Reference convert(Reference reference) {
        String path = UuidUtils.getPathFromUUID(reference.getString(), session);
        // The found path is absolute, so a null base keeps it verbatim.
        return path == null ? reference : ReferenceFactory.getInstance().getReference(null, path);
    }
}
