/*
 * Shared key name "versionJson"; the class cannot be instantiated.
 */
package com.adobe.fmdita.common;

public final class UtilConstants {
    public static final String VERSION_JSON = "versionJson";

    private UtilConstants() {
    }
}
