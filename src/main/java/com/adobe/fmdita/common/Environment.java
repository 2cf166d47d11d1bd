package com.adobe.fmdita.common;

/**
 * Installation settings. UUID mode (system property fmdita.uuid, off by default): topics are
 * referenced by GUID references instead of repository paths.
 */
public final class Environment {
    private Environment() {
    }

    public static boolean isUUID() {
        // True only for "true" in any letter case. The property is read on every call.
        return Boolean.getBoolean("fmdita.uuid");
    }
}
