// Stand-in for the host's API: repository value and copy helpers.
package com.day.cq.commons.jcr;

import java.util.Calendar;
import java.util.Date;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

public final class JcrUtil {
    private JcrUtil() {
    }

    /** A value of the property type that fits the Java object; anything else becomes a string. */
    public static Value createValue(Object value, Session session) throws RepositoryException {
        ValueFactory factory = session.getValueFactory();
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            value = calendar;
        }
        if (value instanceof Calendar) {
            return factory.createValue((Calendar) value);
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            return factory.createValue(((Number) value).longValue());
        } else if (value instanceof Number) {
            return factory.createValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            return factory.createValue((Boolean) value);
        }
        // Any other type, an InputStream included, is stored as its string form in this stub,
        // whereas the library's JcrUtil turns a stream into a binary value.
        return factory.createValue(String.valueOf(value));
    }

    /** Copies the node with its properties and subtree under destParent, named name or as before. */
    public static Node copy(Node source, Node destParent, String name) throws RepositoryException {
        Node copy = destParent.addNode(name == null ? source.getName() : name, source.getPrimaryNodeType().getName());
        for (PropertyIterator it = source.getProperties(); it.hasNext();) {
            Property p = it.nextProperty();
            if (p.getDefinition().isProtected()) {
                continue;
            }
            if (p.isMultiple()) {
                copy.setProperty(p.getName(), p.getValues());
            } else {
                copy.setProperty(p.getName(), p.getValue());
            }
        }
        for (NodeIterator it = source.getNodes(); it.hasNext();) {
            copy(it.nextNode(), copy, null);
        }
        return copy;
    }
}
