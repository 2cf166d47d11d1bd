package com.adobe.fmdita.uuid;

import com.adobe.fmdita.common.PathUtils;

public final class ReferenceFactory {
    private static final ReferenceFactory INSTANCE = new ReferenceFactory();

    private ReferenceFactory() {
    }

    public static ReferenceFactory getInstance() {
        return INSTANCE;
    }

    /** A reference; a relative path is taken from the folder of basePath (null: absolute). */
    public Reference getReference(String basePath, String reference) {
        // Absolute paths and GUID references are kept verbatim, and a null base resolves nothing.
        if (basePath == null || reference.startsWith("/") || reference.startsWith(UuidUtils.GUID_PREFIX)) {
            return new Reference(reference);
        }
        // Only relative, non-GUID references are resolved against the base.
        return new Reference(PathUtils.getAbsolutePath(basePath, reference));
    }
}
