package com.adobe.fmdita.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.io.IOUtils;

public final class XUtils {
    private XUtils() {
    }

    /** The values of a single- or multi-valued property; empty when the node or property is missing. */
    public static String[] getStringsProperty(Node node, String name) {
        try {
            // A missing node or property is not an error here: callers get an empty array, never
            // null.
            if (node == null || !node.hasProperty(name)) {
                return new String[0];
            }
            Property property = node.getProperty(name);
            if (!property.isMultiple()) {
                // A single value is wrapped so callers handle both kinds of property alike.
                return new String[] {property.getString()};
            }
            Value[] values = property.getValues();
            String[] strings = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                strings[i] = values[i].getString();
            }
            return strings;
        } catch (RepositoryException e) {
            return new String[0];
        }
    }

    /** Reads the UTF-8 stream to its end and closes it. */
    public static String convertStreamToString(InputStream in) throws IOException {
        // The stream passed in is closed even when reading it fails.
        try (InputStream stream = in) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
    }
}
