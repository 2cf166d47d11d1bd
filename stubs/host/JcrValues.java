// Part of the host stand-in (not an API of the host): moves plain Java values in and out of
// repository properties, for the task and workflow stand-ins.
package host;

import com.day.cq.commons.jcr.JcrUtil;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

public final class JcrValues {
    private JcrValues() {
    }

    /** The node's properties other than jcr:*, as String, Long, Boolean, Double, Date or String[]. */
    public static Map<String, Object> read(Node node) throws RepositoryException {
        Map<String, Object> values = new HashMap<>();
        for (PropertyIterator it = node.getProperties(); it.hasNext();) {
            Property p = it.nextProperty();
            if (!p.getName().startsWith("jcr:")) {
                values.put(p.getName(), toJava(p));
            }
        }
        return values;
    }

    static Object toJava(Property p) throws RepositoryException {
        if (p.isMultiple()) {
            Value[] values = p.getValues();
            String[] strings = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                strings[i] = values[i].getString();
            }
            return strings;
        }
        switch (p.getType()) {
            case PropertyType.LONG: return p.getLong();
            case PropertyType.BOOLEAN: return p.getBoolean();
            case PropertyType.DOUBLE: return p.getDouble();
            case PropertyType.DATE: return p.getDate().getTime();
            default: return p.getString();
        }
    }

    /** Sets the property from a Java value; null removes it. */
    public static void set(Node node, String name, Object value) throws RepositoryException {
        if (value == null) {
            if (node.hasProperty(name)) {
                node.getProperty(name).remove();
            }
        } else if (value instanceof String[]) {
            node.setProperty(name, (String[]) value);
        } else {
            node.setProperty(name, JcrUtil.createValue(value, node.getSession()));
        }
    }
}
