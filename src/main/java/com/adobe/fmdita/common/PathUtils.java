package com.adobe.fmdita.common;

import org.apache.commons.io.FilenameUtils;

public final class PathUtils {
    private PathUtils() {
    }

    /** The path or URL without its query and bookmark. */
    public static String extractBaseUrl(String url) {
        // The bookmark is cut first, so both "a.dita?x=1#b" and "a.dita#b?x" give "a.dita".
        return getURLWithoutQueryParams(getURLWithoutBookmark(url));
    }

    public static String getURLWithoutBookmark(String url) {
        int index = url.indexOf('#');
        return index < 0 ? url : url.substring(0, index);
    }

    public static String getURLWithoutQueryParams(String url) {
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    public static boolean isAbsolutePath(String path) {
        return path.startsWith("/");
    }

    /** The relative path resolved against the folder of base, e.g. a map's href against the map. */
    public static String getAbsolutePath(String base, String relative) {
        // E.g. base "/c/m.ditamap" with "../t.dita" gives "/t.dita". Climbing above the root gives
        // null.
        return FilenameUtils.normalize(FilenameUtils.getFullPath(base) + relative, true);
    }
}
