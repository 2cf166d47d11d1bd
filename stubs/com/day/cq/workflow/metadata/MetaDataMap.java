// Stand-in for the host's API: workflow metadata, a map read with a wanted type.
package com.day.cq.workflow.metadata;

import java.util.Map;

public interface MetaDataMap extends Map<String, Object> {
    <T> T get(String key, Class<T> type);
}
