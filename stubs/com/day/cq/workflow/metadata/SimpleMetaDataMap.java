// Stand-in for the host's metadata map: a HashMap whose typed get converts between strings,
// numbers and booleans, as values come back from the repository in their stored types.
package com.day.cq.workflow.metadata;

import java.util.HashMap;

public class SimpleMetaDataMap extends HashMap<String, Object> implements MetaDataMap {
    @Override
    public <T> T get(String key, Class<T> type) {
        Object value = get(key);
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        } else if (type == String.class) {
            return type.cast(value.toString());
        } else if (type == Long.class) {
            return type.cast(value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString()));
        } else if (type == Boolean.class) {
            return type.cast(Boolean.valueOf(value.toString()));
        }
        return null;
    }
}
